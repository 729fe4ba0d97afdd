/*
 * Fetches one listing page through Browser, turns the parsed document's root element back into XML
 * text and prints it.
 */
package eway.test;

import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import org.w3c.dom.Document;

public class TestBrowser {

    public static void main(String[] args) throws Exception {
        Browser browser = new Browser();
        Document doc = browser.getDocument("http://www.nhadatvang.vn/nha-dat/?type_sale_buy=2");
        String xml = DOMUtils.xmlFromNode(doc.getDocumentElement());
        System.out.println(xml);
    }
}
