/*
 * Turns a stored crawled item's HTML into a DBObject of extracted fields, driven by per-site XPath
 * configuration. processItem picks the site's ConfigCollection out of configs, parses the item's
 * html with the Browser, and evaluates each configured XPath in turn. Each match is either passed
 * to a handler registered in extractorHandler or reduced to its text. configs and extractorHandler
 * must both be set before processItem runs, and configs is not filled in this class. The queue is
 * only stored and exposed here, for subclasses and callers that feed or drain it.
 */
package eway.crawler.extractor;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import eway.crawler.core.DBCrawlerCollection;
import eway.crawler.model.ConfigCollection;
import eway.crawler.model.ConfigItem;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseItemExtractor extends DBCrawlerCollection {

    /**
     * Maps a site name to its key/XPath configuration; processItem looks up the item's "site"
     * value here.
     */
    protected Map<String, ConfigCollection> configs;
    protected ConfigCollection configCollection;
    protected Browser browser = new Browser();
    protected ExtractorHandler extractorHandler;
    protected ArrayBlockingQueue<DBObject> queue;

    public ArrayBlockingQueue<DBObject> getQueue() {
        return queue;
    }

    public void setQueue(ArrayBlockingQueue<DBObject> linkQueue) {
        this.queue = linkQueue;
    }

    public void setExtractorHandler(ExtractorHandler extractorHandler) {
        this.extractorHandler = extractorHandler;
    }

    /**
     * Only stores the collection that processItem iterates; processItem calls this itself for
     * every item, so a value set from outside is replaced on the next item.
     */
    public void setIndexConfiguration(ConfigCollection indexConfiguration) throws Exception {
        this.configCollection = indexConfiguration;
    }

    public DBObject processItem(DBObject item) throws Exception {
        // With the usual Map implementations an unknown site yields null here, and the loop below
        // then throws NullPointerException once the item has html.
        setIndexConfiguration(configs.get((String) item.get("site")));

        DBObject result = new BasicDBObject();
        result.put("link", item.get("link"));
        // The item must carry an "_id"; it is stored as its string form under "itemid".
        result.put("itemid", item.get("_id").toString());
        result.put("category", item.get("category"));

        // An item without html produces no result at all, not a partial one.
        if (item.get("html")==null){
            return null;
        }
        // Nhân bản văn bản ra thành Document
        Document document = browser.getDocument(new StringReader(item.get("html").toString()));
                    
        Object obj = null;
        // Loop for each key, and extract data
        for (ConfigItem configItem : this.configCollection) {
            // Get the config key
            String key = configItem.getKey();

            // Tags are extracted as a node list, everything else as a single node
            if (key.equals("message.tag"))
                obj = getnodeListFromXpath(document, configItem.getValue());
            else
               obj = getNodeFromXpath(document, configItem.getValue());

            // An XPath with no match leaves its key out of the result instead of storing an empty
            // value.
            if (obj == null) continue;

            // When has confguration for the key, use function to extract it
            if (extractorHandler.map.get(key) != null) {
                // Handlers receive the match (a Node, or a NodeList for tags) and the result built
                // so far, so they can read fields put earlier, such as "link" or earlier config
                // keys in iteration order.
                Object[] oArg = new Object[2];
                oArg[0] = obj;
                oArg[1] = result;
                // Dynamic invocation of the registered handler
                result.put(key.replace(".", "_"), extractorHandler.invoke(key, oArg));
            } else {
                // When has no confguration for the key, get value only
                result.put(key.replace(".", "_"), DOMUtils.textFromNode((Node) obj));
            }

        }
        // The timestamp is set 30000 ms (30 seconds) before the current time.
        result.put("time", System.currentTimeMillis() - 30000L);
        result.put("status", item.get("status"));
        return result;
    }

    /**
     * Thin wrapper kept protected so subclasses can change how a single node is located.
     */
    protected Node getNodeFromXpath(Document document, String xpath) throws XPathExpressionException {
        Node node = DOMUtils.xpath(document, xpath);
        return node;
    }

    protected NodeList getnodeListFromXpath(Document document, String value) throws XPathExpressionException {
        NodeList nodeList = DOMUtils.xpathList(document, value);
        return nodeList;
    }
}
