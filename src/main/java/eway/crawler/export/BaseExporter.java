/*
 * Runs an export worker that never stops, over a MongoDB collection that each subclass chooses.
 * dequee claims the oldest "done" record that has sat for over five minutes. run then loads the
 * item exporter class named by the record's "site" field and gives it this worker's data access,
 * pool, properties and collection type; export2Mysql then passes the record to it. Subclasses
 * supply executeQuery, which picks the collection, and export2Mysql, which picks the item method.
 * The setters must be called before the thread starts, because run copies their values into every
 * item exporter.
 */
package eway.crawler.export;

import DB.DBPool;
import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.core.CrawlerDataAccess;

import java.util.Properties;

public abstract class BaseExporter implements Runnable{
    protected int collection_type=CrawlerDataAccess.CRAWLER_TYPE;
    protected DBPool dBPool;
    private Properties properties;
    protected CrawlerDataAccess crawlerDataAccess;
    protected String siteName;

    public BaseExporter(DB db,String siteName) {
        this.siteName = siteName;         
        // initColletion runs once here, before run's first claim uses the data access.
        crawlerDataAccess = new CrawlerDataAccess(db);
        crawlerDataAccess.initColletion();
    }
    @Override
    public void run() {
        while(true){
            DBObject item=dequee();
            if(item==null)
            {
                Util.logger.info("Please wait a momen. I'm Fiding any more!!!");
                // 300*60 ms is 18000 ms, so an empty queue is polled every 18 seconds.
                waitTime(300*60l);
                continue;
            }
            try {
                Class delegateClass ;
                if(collection_type==CrawlerDataAccess.PLIGG_TYPE){
                    // The class is found by name only, so "site" must be a simple class name under
                    // the pligg package in Pligg mode or under the site package otherwise; an
                    // unknown name throws ClassNotFoundException and the catch below marks the
                    // record.
                    delegateClass= Class.forName("eway.crawler.export.site.pligg."+(String)item.get("site"));
                }else{
                    delegateClass= Class.forName("eway.crawler.export.site."+(String)item.get("site"));
                }
                // newInstance needs a public no-argument constructor, and the class must extend
                // BaseItemExporter or the cast throws.
                BaseItemExporter exporter = (BaseItemExporter)delegateClass.newInstance();
                exporter.setCollection_type(collection_type);
                exporter.setClCrawlerDataAccess(crawlerDataAccess);
                exporter.setProperties(properties);
                exporter.setdBPool(dBPool);
                export2Mysql(exporter, item);
            } catch (Exception ex) {
                ex.printStackTrace();
                // the claimed record goes to error, as no claim matches "exporting" again
                executeQuery(new BasicDBObject("_id", item.get("_id")), null, new BasicDBObject("$set",
                        new BasicDBObject("status", "error").append("message", ex.getMessage())));
            }
        }
    }
        protected DBObject dequee(){
        BasicDBObject whereQuery ;
        // Pligg mode claims records from every site; other modes claim only those whose "site"
        // equals siteName.
        if(collection_type==CrawlerDataAccess.PLIGG_TYPE){
            whereQuery= new BasicDBObject("status","done").
                append("time", new BasicDBObject("$lt",getTargetTime())) ;
        }else{
            whereQuery = new BasicDBObject("site",siteName).
                append("status","done").
                append("time", new BasicDBObject("$lt",getTargetTime())) ;
        }
        BasicDBObject sortQuery = new BasicDBObject("time", 1);
        // Status and time change in the same findAndModify as the match, so two workers cannot
        // claim one record; the fresh time also means a record put back to "done" waits another
        // five minutes.
        BasicDBObject updateQuery= new BasicDBObject("$set",new BasicDBObject("time",System.currentTimeMillis()).append("status", "exporting"));
        DBObject result =executeQuery(whereQuery, sortQuery, updateQuery);
        return result;
    }
        
            
    protected abstract void export2Mysql(BaseItemExporter exporter,DBObject item) throws Exception;
    protected long getTargetTime()
    {
        // 300000 ms is five minutes; at now = 1000000, only records with time below 700000
        // qualify.
        return System.currentTimeMillis()-300000l;
    }
    
    protected void waitTime(long time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
            
        }
    }

    protected abstract DBObject executeQuery(BasicDBObject whereQuery,BasicDBObject sortQuery,BasicDBObject updateQuery);

    public void setdBPool(DBPool dBPool) {
        this.dBPool = dBPool;
    }

    public void setCollection_type(int collection_type) {
        this.collection_type = collection_type;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
