/*
 * Base for per-site exporters that copy one claimed MongoDB record into a MySQL site database:
 * BaseExporter.run fills the shared fields through the setters, then calls exportCate2Mysql for
 * category queues or exportPost2Mysql for post queues.
 */
package eway.crawler.export;

import DB.DBPool;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import eway.crawler.core.CrawlerDataAccess;

import java.util.Properties;

public abstract class BaseItemExporter {
    protected int collection_type=CrawlerDataAccess.CRAWLER_TYPE;
    protected DBPool dBPool;
    protected final String EXPORTED="exported";
    protected final String EXIST="EXIST";
    protected final int TERMID = 0;
    protected final int TERM_TAXONOMY= 1;
    protected CrawlerDataAccess clCrawlerDataAccess;
    protected Properties properties;
    
    protected abstract void exportCate2Mysql(DBObject category) throws Exception;
    protected abstract void exportPost2Mysql(DBObject obj) throws Exception;

    /**
     * Puts a post whose category is not exported yet back to "done"; its time stays the claim's
     * stamp, so it is claimed again five minutes later.
     */
    protected void retryLater(DBObject item) {
        // Matches by _id with upsert and multi both false, so only that one document changes and
        // nothing is created if it is gone.
        clCrawlerDataAccess.getItemCollection(collection_type).update(new BasicDBObject("_id", item.get("_id")),
                new BasicDBObject("$set", new BasicDBObject("status", "done")), false, false);
    }

    public void setClCrawlerDataAccess(CrawlerDataAccess clCrawlerDataAccess) {
        this.clCrawlerDataAccess = clCrawlerDataAccess;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setCollection_type(int collection_type) {
        this.collection_type = collection_type;
    }

    public void setdBPool(DBPool dBPool) {
        this.dBPool = dBPool;
    }

    
}
