/*
 * Starts ten image-indexer threads against the crawler database. The optional first argument sets
 * the database host, which defaults to the local host. The optional second sets the collection
 * type, which defaults to 0. If connection, authentication or config loading fails, main prints
 * the error and starts nothing.
 */
package eway.crawler.run;

import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;

import eway.crawler.core.ImageIndexer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class RunImageCrawler {
	public static void main(String[] args) throws FileNotFoundException,
			IOException, Exception {
		DB db = null;
		Properties prop = new Properties();
		String IP = "127.0.0.1";
		if (args.length > 0 && args[0] != null) {
			IP = args[0];
		}
		int type = 0;
		if (args.length > 1 && args[1] != null) {
			type = Integer.parseInt(args[1]);
		}
		try {
			System.out.println("Connect to " + IP);
			Mongo mg = new Mongo(IP, 27017);
			mg.setWriteConcern(WriteConcern.ACKNOWLEDGED);
			db = mg.getDB("crawler");
			BaseRunning.authenticate(db);
			BaseRunning.loadConfig(prop);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < 10; i++) {
			ImageIndexer indexer = new ImageIndexer(db);
			indexer.setCollection_type(type);
			indexer.setProperties(prop);
			// All ten indexers share the same db handle and the same Properties object.
			new Thread(indexer).start();
		}
	}
}
