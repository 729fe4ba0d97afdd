/*
 * Base for extractors that fetch a page, evaluate each configured key's XPath on it and collect
 * the matched node text into a DBObject. Subclasses must set configCollection, and
 * setExtractorHandler must be called before processFromUrl, because both fields are dereferenced
 * there.
 */
package eway.test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import eway.crawler.extractor.ExtractorHandler;
import eway.crawler.model.ConfigCollection;
import eway.crawler.model.ConfigItem;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/*
 * Just for test only
 */

public abstract class TestBaseItemExtractor {

    protected ConfigCollection configCollection;
    protected Browser browser = new Browser();
    protected ExtractorHandler extractorHandler;

    public void setExtractorHandler(ExtractorHandler extractorHandler) {
        this.extractorHandler = extractorHandler;
    }

    /**
     * Returns an empty object when no configured XPath matches; a key that appears twice keeps the
     * text of its last match.
     */
    public DBObject processFromUrl(String url) throws Exception {
        DBObject obj = new BasicDBObject();
        Document doc = browser.getDocument(url);
        Node node = null;
        for (ConfigItem item : configCollection) {
            String key = item.getKey();
            node = getNodeFromXpath(doc, item.getValue());
            if (node == null) {
                continue;
            }
            // keys already handled by the extractor handler are skipped
            if (extractorHandler.map.get(key) != null) {
                continue;
            }
            obj.put(key, DOMUtils.textFromNode(node));
        }

        return obj;
    }

    /**
     * Returns whatever DOMUtils.xpath gives; processFromUrl treats a null result as no match for
     * that key.
     */
    public Node getNodeFromXpath(Document doc, String xpath) throws XPathExpressionException {
        Node node = DOMUtils.xpath(doc, xpath);
        return node;
    }
}
