/*
 * Connects to the crawler database with acknowledged writes and starts ten location-indexer
 * threads that share it. args[0] overrides the local default host. args[1] sets the wait time
 * passed to each indexer, which defaults to 1. A connection or authentication failure ends main
 * before any thread starts.
 */
package eway.crawler.run;

import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;

import eway.crawler.core.LocationIndexer;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RunLocationCrawler {

	public static void main(String[] args) throws FileNotFoundException,
			IOException, Exception {
		DB db = null;
		String IP = "127.0.0.1";
		if (args.length > 0 && args[0] != null) {
			IP = args[0];
		}
		int timewait = 1;
		if (args.length > 1 && args[1] != null) {
			timewait = Integer.parseInt(args[1]);
		}
		try {
			System.out.println("Connect to " + IP);
			Mongo mg = new Mongo(IP, 27017);
			mg.setWriteConcern(WriteConcern.ACKNOWLEDGED);
			db = mg.getDB("crawler");
			BaseRunning.authenticate(db);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < 10; i++) {
			LocationIndexer locationIndexer = new LocationIndexer(db);
			locationIndexer.setTimeWaitting(timewait);
			new Thread(locationIndexer).start();
		}
	}
}
