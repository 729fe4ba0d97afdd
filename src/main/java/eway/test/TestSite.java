/*
 * Fetches one listing page, selects the div with class NewsAuthor by XPath, passes it to
 * RongbayExtractor.extractPostDate and prints the node's text.
 */
package eway.test;

import eway.crawler.extractor.process.RongbayExtractor;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TestSite {

    public static void main(String[] args) throws Exception {
        Browser browser = new Browser();
        Document doc = browser.getDocument("http://rongbay.com/Ha-Noi/Nhan-sua-may-tinh-tai-nha-2010HN-c1-raovat-10280107.html");
        Node node = DOMUtils.xpath(doc, "//div[@class='NewsAuthor']");
        RongbayExtractor extractor = new RongbayExtractor();
        // The extracted date is discarded; only the node's raw text is printed afterwards.
        extractor.extractPostDate(node);

        System.out.println(node.getTextContent());
    }
}
