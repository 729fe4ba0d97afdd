/*
 * Runs an endless worker that claims item records for one site from the CRAWLER_TYPE item
 * collection and hands each to processItem. dequeueItem takes the oldest running item for that
 * site that is older than getTargetTime(), and sets it to crawling in the same atomic step.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

public class ItemCrawler extends BaseMessageCrawler implements Runnable {

	public ItemCrawler(String siteName, DB db) {
		// siteName is a static field of CrawlerDataAccess, so every crawler in the process shares
		// it and the last constructor to run sets it.
		CrawlerDataAccess.siteName = siteName;
		
		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
		collection_type = CrawlerDataAccess.CRAWLER_TYPE;
	}

	public DBObject dequeueItem() {
		BasicDBObject whereQuery = new BasicDBObject("status", "running").append("site",CrawlerDataAccess.siteName).append("time",
				new BasicDBObject("$lt", getTargetTime()));
		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		BasicDBObject updateQuery = new BasicDBObject("$set",
				new BasicDBObject("time", System.currentTimeMillis()).append("status",
						"crawling"));

		DBObject item = getCrawlerDataAccess().getItemCollection(collection_type).findAndModify(
				whereQuery, sortQuery, updateQuery);
		return item;

	}

	public void run() {
		while (true) {
			DBObject item = dequeueItem();
			if (item == null) {
				try {
					// Waits 720000 ms, which is 12 minutes, when nothing is queued.
					Thread.sleep(720000L);
					System.out.println("Dequeue nay: ");
					continue;
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			try {
				processItem(item);
				Thread.sleep(1 * 1000);
				System.out.println("Wait for 1s");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}
}
