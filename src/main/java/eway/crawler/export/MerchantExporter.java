/*
 * Merchant queue worker that skips the site-class lookup: it claims records of any site from the
 * merchant collection and exports each through a new MerchantItemExporter, whose final status
 * update stops the record from being claimed again.
 */
package eway.crawler.export;

import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

public class MerchantExporter extends BaseExporter {

    public MerchantExporter(DB db, String siteName) {
        super(db, siteName);
    }

    @Override
    protected void export2Mysql(BaseItemExporter exporter, DBObject item) throws Exception {
    }

    @Override
    protected DBObject executeQuery(BasicDBObject whereQuery, BasicDBObject sortQuery, BasicDBObject updateQuery) {
        return crawlerDataAccess.getMerchantCollection(collection_type).findAndModify(whereQuery, sortQuery, updateQuery);
    }

    @Override
    public void run() {
        while (true) {
            DBObject item = dequee();
            if (item == null) {
                Util.logger.info("Please wait a momen. I'm Fiding any more!!!");
                waitTime(300 * 60l);
                continue;
            }
            try {
                // Only the pool and data access are passed on, so the item exporter keeps its
                // default collection type and has no properties.
                MerchantItemExporter exporter = new MerchantItemExporter();
                exporter.setdBPool(dBPool);
                exporter.setClCrawlerDataAccess(crawlerDataAccess);
                exporter.exportMerchant(item);
            } catch (Exception ex) {
                // exportMerchant changes status only at its end, so a failed record keeps "done"
                // with the claim's time and is retried five minutes later.
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected DBObject dequee() {
        BasicDBObject whereQuery;

        whereQuery = new BasicDBObject("status", "done").
                append("time", new BasicDBObject("$lt", getTargetTime()));

        BasicDBObject sortQuery = new BasicDBObject("time", 1);
        // Only time is stamped, not status; the five-minute window is what keeps a claimed record
        // from being claimed again at once.
        BasicDBObject updateQuery = new BasicDBObject("$set", new BasicDBObject("time", System.currentTimeMillis()));
        DBObject result = executeQuery(whereQuery, sortQuery, updateQuery);
        return result;
    }
}
