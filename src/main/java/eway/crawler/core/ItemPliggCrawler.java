/*
 * Runs an endless worker over the PLIGG_TYPE item collection, claiming running items of any site
 * and passing each to processItem. The claim only refreshes time and leaves status running. An
 * item is therefore hidden from other claims only until it is older than getTargetTime() again.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

public class ItemPliggCrawler extends BaseMessageCrawler implements Runnable {
	
	
	  public ItemPliggCrawler(String siteName,DB db) {
		  CrawlerDataAccess.siteName= siteName;
		  crawlerDataAccess =  new CrawlerDataAccess(db);
		  crawlerDataAccess.initColletion();
		  collection_type = CrawlerDataAccess.PLIGG_TYPE;
	}
	
	public DBObject dequeueItem() {
		BasicDBObject whereQuery = new BasicDBObject("status", "running").append("time",
				new BasicDBObject("$lt", getTargetTime()));
		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		BasicDBObject updateQuery = new BasicDBObject("$set",
				new BasicDBObject("time", System.currentTimeMillis()));

		DBObject item = getCrawlerDataAccess().getItemCollection(collection_type).findAndModify(whereQuery,
				sortQuery, updateQuery);
		return item;

	}

	/**
	 * Idles 12 minutes (720000 ms) when the queue is empty. Unlike ItemCrawler, there is no pause
	 * between items.
	 */
	public void run() {
		while (true) {
			DBObject item = dequeueItem();
			if (item == null) {
				try {
					Thread.sleep(720000L);
					System.out.println("Decute nay: ");
					continue;
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			try {
				processItem(item);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}
	

}
