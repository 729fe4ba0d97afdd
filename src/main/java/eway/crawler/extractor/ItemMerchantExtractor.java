/*
 * Extracts merchant pages instead of articles: processItem builds a result keyed by "merchantid"
 * rather than link, itemid and category. run writes that result to stored items matched by
 * merchantid rather than by _id. The extraction loop otherwise follows
 * BaseItemExtractor.processItem, with "merchant.tag" as the key extracted as a node list.
 */
package eway.crawler.extractor;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.model.ConfigItem;
import eway.crawler.utils.DOMUtils;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ItemMerchantExtractor extends ItemExtractor {

    public ItemMerchantExtractor(String siteName, DB db) {
        super(siteName, db);
    }

    @Override
    public void run() {
        try {
            while (!isStop) {
                DBObject item = queue.take();
                try {
                    DBObject result = this.processItem(item);
                    // Matching on merchantid with multi on updates every stored item sharing that
                    // id; upsert inserts one if none exists.
                    BasicDBObject where = new BasicDBObject("merchantid", item.get("merchantid"));
                    BasicDBObject updateItem = new BasicDBObject("$set", result);
                    crawlerDataAccess.getItemCollection(collection_type).update(
                            where, updateItem, true, true);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Errors are logged without the link and the next item is taken.
                    continue;
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public DBObject processItem(DBObject item) throws Exception {
        setIndexConfiguration(configs.get((String) item.get("site")));
        DBObject result = new BasicDBObject();
        // Only merchantid is copied from the item, so handlers see that field plus the fields
        // already extracted.
        result.put("merchantid", item.get("merchantid"));

        if (item.get("html") == null) {
            return null;
        }

        Document document = this.browser.getDocument(new StringReader(item.get("html").toString()));

        Object obj = null;
        // Loop for each key, and extract data
        for (ConfigItem configItem : this.configCollection) {
            // Get the config key
            String key = configItem.getKey();
            // Tags are extracted as a node list, everything else as a single node
            if (key.equals("merchant.tag")) {
                // Only this key is evaluated as a NodeList; all other keys take a single node.
                obj = getnodeListFromXpath(document, configItem.getValue());
            } else {
                obj = getNodeFromXpath(document, configItem.getValue());
            }

            if (obj == null) {
                continue;
            }

            // When has confguration for the key, use function to extract it
            if (extractorHandler.map.get(key) != null) {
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
        // Same 30-second backdating as in BaseItemExtractor.
        result.put("time", System.currentTimeMillis() - 30000L);
        result.put("status", item.get("status"));
        return result;
    }
}
