/*
 * Post queue worker: claims records from the item collection of the configured type and hands each
 * to the site exporter's exportPost2Mysql.
 */
package eway.crawler.export;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

public class PostExporter extends BaseExporter{

    public PostExporter(DB db,String siteName) {
        super(db,siteName);
    }

    @Override
    protected void export2Mysql(BaseItemExporter exporter,DBObject item) throws Exception {
        exporter.exportPost2Mysql(item);
    }

    @Override
    protected DBObject executeQuery(BasicDBObject whereQuery, BasicDBObject sortQuery, BasicDBObject updateQuery) {
        // Returns the record as it was before the claim's update, or null when nothing qualifies.
        return crawlerDataAccess.getItemCollection(collection_type).findAndModify(whereQuery, sortQuery,updateQuery);
    }
}
