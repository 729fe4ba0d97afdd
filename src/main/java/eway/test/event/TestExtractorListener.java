/*
 * Fetches one listing page, selects the div with id item_desc and runs TestExtractor on it with an
 * anonymous listener, exercising the callback path.
 */
package eway.test.event;

import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TestExtractorListener {
    public static void main(String[] args) throws Exception {
        Browser browser = new Browser();
        Document document = browser.getDocument("http://enbac.com/Mua-ban-nha-dat/p824051/Ban-nha-Thuy-Khue-Tay-Ho-Ha-Noi.html");
        Node node = DOMUtils.xpath(document, "//div[@id='item_desc']");
        TestExtractor testExtractor = new TestExtractor();
        testExtractor.setExtractorListener(new ExtractorListener() {

            // The listener body is empty, so nothing is done with the event it receives.
            public void receivedExtractorResult(XPathExtractorEvent evt) {
            }
        });
        testExtractor.extract(node, "message.content", "");
    }
}
