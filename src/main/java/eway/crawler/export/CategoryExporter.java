/*
 * Category queue worker: claims records from the category collection of the configured type and
 * hands each to the site exporter's exportCate2Mysql.
 */
package eway.crawler.export;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

public class CategoryExporter extends BaseExporter{

    public CategoryExporter(DB db,String siteName) {
        super(db,siteName);
    }

    @Override
    protected void export2Mysql(BaseItemExporter exporter,DBObject category) throws Exception {
        exporter.exportCate2Mysql(category);
    }

    @Override
    protected DBObject executeQuery(BasicDBObject whereQuery, BasicDBObject sortQuery, BasicDBObject updateQuery) {
        // findAndModify returns the record as it was before the claim's update, or null when
        // nothing matches.
        return crawlerDataAccess.getCategoryCollection(collection_type).findAndModify(whereQuery, sortQuery,updateQuery);
    }
}
