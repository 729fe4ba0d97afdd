package eway.crawler.run;

import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;

import java.net.UnknownHostException;

/**
 * Holds connection defaults that subclasses or main override before calling initDB.
 */
public abstract class BaseRunning {
	protected int collection_type = 0;
	protected String SITE_NAME = "lamsao";
	protected String IP = "127.0.0.1";
	DB db;

	public int getCollectionType() {
		return collection_type;
	}

	/**
	 * Must run before run(), since db stays null until this connects to the "crawler" database.
	 */
	protected void initDB() throws UnknownHostException {
		System.out.println("Open connect to " + IP);
		Mongo mongo = new Mongo(IP, 27017);
		// the workers' status writes must be applied in order
		mongo.setWriteConcern(WriteConcern.ACKNOWLEDGED);
		db = mongo.getDB("crawler");
		db.authenticate("admin", "<password>".toCharArray());
	}

	protected abstract void run() throws Exception;
}
