/*
 * Holds the MongoDB collections the crawler reads and writes, and chooses among them by a type
 * code. initColletion must run after construction and before any getter, since every collection
 * field stays null until then. The switching getters map PLIGG_TYPE and MERCHANT_TYPE onto their
 * own collections and fall back to the general one for any other code. importCategory uses that
 * mapping to add category records whose link is not stored yet. The static siteName and fakeQueue
 * are shared by every instance in the process.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DB;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class CrawlerDataAccess {

    public static final int CRAWLER_TYPE = 0;
    public static final int PLIGG_TYPE = 1;
    public static final int MERCHANT_TYPE = 2;
    private DB db;
    private DBCollection categoryCollection;
    private DBCollection itemCollection;
    private DBCollection itemPliggCollection;
    private DBCollection imgCollection;
    private DBCollection fileCollection;
    private DBCollection merchantLocationCollection;
    private DBCollection merchantCollection;
    private DBCollection provinsCollection;
    private DBCollection districtsCollection;
    private DBCollection imgPliggCollection;
    public static String siteName;
    private DBCollection categoryPliggCollection;
    /**
     * Static, so one queue with room for 1000 entries is shared by every instance.
     */
    public static ArrayBlockingQueue<DBObject> fakeQueue = new ArrayBlockingQueue<DBObject>(1000);

    public CrawlerDataAccess(DB db) {
        this.db = db;
    }

    /**
     * PLIGG_TYPE selects "pliggcategory"; every other code, MERCHANT_TYPE included, selects
     * "category".
     */
    public DBCollection getCategoryCollection(int type) {
        switch (type) {
            case PLIGG_TYPE:
                return this.categoryPliggCollection;
            default:
                return this.categoryCollection;
        }
    }

    /**
     * MERCHANT_TYPE maps to "merchant", the same collection getMerchantCollection returns;
     * CRAWLER_TYPE and unknown codes map to "message".
     */
    public DBCollection getItemCollection(int type) {
        switch (type) {
            case PLIGG_TYPE:
                return this.itemPliggCollection;
            case MERCHANT_TYPE:
                return this.merchantCollection;
            default:
                return this.itemCollection;
        }
    }

    /**
     * The type argument is ignored here, as it is in the province, district and merchant location
     * getters.
     */
    public DBCollection getMerchantCollection(int type) {
        return this.merchantCollection;
    }

    public DBCollection getProvinsCollection(int type) {
        return this.provinsCollection;
    }

    public DBCollection getDistrictsCollection(int type) {
        return this.districtsCollection;
    }

    public DBCollection getImageCollection(int type) {
        switch (type) {
            case PLIGG_TYPE:
                return this.imgPliggCollection;
            default:
                return this.imgCollection;
        }
    }

    public DBCollection getFileCollection() {

        return this.fileCollection;
    }

    public DBCollection getMerchanlocationCollection(int type) {

        return this.merchantLocationCollection;
    }

    public DB getDb() {
        return db;
    }

    public void initColletion() {
        this.categoryCollection = db.getCollection("category");
        this.categoryPliggCollection = db.getCollection("pliggcategory");
        this.itemCollection = db.getCollection("message");
        this.itemPliggCollection = db.getCollection("pliggitems");
        this.imgCollection = db.getCollection("image");
        this.fileCollection = db.getCollection("fileDownload");
        this.merchantLocationCollection = db.getCollection("merchantlocation");
        this.merchantCollection = db.getCollection("merchant");
        this.provinsCollection = db.getCollection("provins");
        this.districtsCollection = db.getCollection("districts");
        this.imgPliggCollection = db.getCollection("pliggimage");
    }

    /**
     * Skips a record when the chosen collection already holds a document with the same link, doing
     * one lookup per record; a null list does nothing.
     */
    public void importCategory(ArrayList<DBObject> listCategory, int type) {
        if (listCategory == null) {
            return;
        }
        for (DBObject item : listCategory) {
            if (getCategoryCollection(type).find(new BasicDBObject("link", item.get("link"))).hasNext()) {
                continue;
            }
            getCategoryCollection(type).insert(item);
        }
    }

}
