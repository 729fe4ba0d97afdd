/*
 * Province queue worker over the merchant location collection. dequee claims records of any site
 * that are "done", have waited five minutes, and have a non-empty branchmap and province. run
 * passes each claimed record to a new ProvinceItemExporter.
 */
package eway.crawler.export;

import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

public class ProvinceExporter extends BaseExporter {

    public ProvinceExporter(DB db, String siteName) {
        super(db, siteName);
    }

    @Override
    protected void export2Mysql(BaseItemExporter exporter, DBObject item) throws Exception {
    }

    @Override
    protected DBObject executeQuery(BasicDBObject whereQuery, BasicDBObject sortQuery, BasicDBObject updateQuery) {
        return crawlerDataAccess.getMerchanlocationCollection(collection_type).findAndModify(whereQuery, sortQuery, updateQuery);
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

                ProvinceItemExporter exporter = new ProvinceItemExporter();
                // Only the pool and data access are passed on; collection type and properties are
                // not.
                exporter.setdBPool(dBPool);
                exporter.setClCrawlerDataAccess(crawlerDataAccess);
                exporter.exportProvince(item);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected DBObject dequee() {
        BasicDBObject whereQuery;
        // $ne "" also matches records that lack the field, so only records holding an empty string
        // there are excluded.
        whereQuery = new BasicDBObject("status", "done").
                append("branchmap", new BasicDBObject("$ne", "")).
                append("province", new BasicDBObject("$ne", "")).
                append("time", new BasicDBObject("$lt", getTargetTime()));

        BasicDBObject sortQuery = new BasicDBObject("time", 1);
        // Only time is stamped; the five-minute window is what keeps a claimed record from being
        // claimed again at once.
        BasicDBObject updateQuery = new BasicDBObject("$set", new BasicDBObject("time", System.currentTimeMillis()));
        DBObject result = executeQuery(whereQuery, sortQuery, updateQuery);
        return result;
    }
}
