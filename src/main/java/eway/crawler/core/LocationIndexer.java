package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

/**
 * Worker that claims queued merchant branch locations and fills their province and district from
 * the branch address, for ProvinceExporter to write.
 */
public class LocationIndexer extends DBCrawlerCollection implements Runnable {

	CrawlerDataAccess crawlerDataAccess;
	/**
	 * Seconds to wait after each record.
	 */
	int timeWaitting = 1;

	/**
	 * Every indexer opens its own CrawlerDataAccess on the shared DB, so ten indexers on one
	 * database each hold their own access object.
	 */
	public LocationIndexer(DB db) {
		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
	}

	public void run() {
		// As ImageIndexer: a null claim sleeps 15 minutes.
		while (true) {
			DBObject location = dequeLocation();
			if (location == null) {
				System.out.println("No location to index");
				// 15 * 60 * 1000 = 900000 ms, so a new record queued while the worker sleeps can
				// wait up to 15 minutes.
				waitTime(15 * 60 * 1000);
				continue;
			}
			indexLocation(location);
			// The 1000L makes the product a long, so large settings do not overflow int; 1 gives
			// 1000 ms and 0 gives no pause.
			waitTime(timeWaitting * 1000L);
		}
	}

	/**
	 * Claims the oldest running record idle for five minutes, stamping its time.
	 */
	private DBObject dequeLocation() {
		// Status stays "running" after a claim. Only the time stamp hides the record from other
		// workers for five minutes, and findAndModify claims it atomically, so two workers never
		// get the same record. A record whose indexing stops before the update becomes claimable
		// again after that window.
		BasicDBObject whereQuery = new BasicDBObject("status", "running").append("time",
				new BasicDBObject("$lt", System.currentTimeMillis() - 5 * 60 * 1000));
		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		BasicDBObject updateQuery = new BasicDBObject("$set",
				new BasicDBObject("time", System.currentTimeMillis()));
		return crawlerDataAccess.getMerchanlocationCollection(collection_type).findAndModify(
				whereQuery, sortQuery, updateQuery);
	}

	/**
	 * "12 Lang Ha, Ba Dinh, Ha Noi" gives province "Ha Noi" and district "Ba Dinh"; an address of
	 * fewer than two parts is an error.
	 */
	private void indexLocation(DBObject location) {
		BasicDBObject state = new BasicDBObject("time", System.currentTimeMillis());
		String address = (String) location.get("branchaddress");
		// Spaces around commas are kept here and trimmed below: "Quan 1 ,Ho Chi Minh " gives
		// district "Quan 1" and province "Ho Chi Minh"; split also drops trailing empty parts, so
		// "Ha Noi," is one part.
		String[] parts = address.split(",");
		if (parts.length < 2) {
			state.append("status", "error");
		} else {
			// Only the last two parts count; any leading street parts are ignored.
			state.append("province", parts[parts.length - 1].trim())
					.append("district", parts[parts.length - 2].trim()).append("status", "done");
		}
		System.out.println("Location " + state.get("status") + ": " + address);
		// The update matches one document by _id and never upserts. It also restamps the time.
		crawlerDataAccess.getMerchanlocationCollection(collection_type).update(
				new BasicDBObject("_id", location.get("_id")),
				new BasicDBObject("$set", state), false, false);
	}

	public void setTimeWaitting(int timeWaitting) {
		this.timeWaitting = timeWaitting;
	}

	public void waitTime(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ex) {
		}
	}
}
