package eway.crawler.run;

import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;

import eway.crawler.core.CrawlerDataAccess;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds connection defaults that subclasses or main override before calling initDB.
 */
public abstract class BaseRunning {
	protected int collection_type = CrawlerDataAccess.CRAWLER_TYPE;
	protected String SITE_NAME = "lamsao";
	protected String IP = "127.0.0.1";
	DB db;

	public int getCollectionType() {
		return collection_type;
	}

	/**
	 * Must run before run(), since db stays null until this connects to the "crawler" database.
	 */
	protected void initDB() throws IOException {
		System.out.println("Open connect to " + IP);
		Mongo mongo = new Mongo(IP, 27017);
		// the workers' status writes must be applied in order
		mongo.setWriteConcern(WriteConcern.ACKNOWLEDGED);
		db = mongo.getDB("crawler");
		authenticate(db);
	}

	/**
	 * Reads config.cfg of the working folder into properties.
	 */
	public static void loadConfig(Properties properties) throws IOException {
		FileInputStream fin = new FileInputStream("config.cfg");
		try {
			properties.load(fin);
		} finally {
			fin.close();
		}
	}

	/**
	 * Logs in to db with the account that config.cfg sets: mongo.user and mongo.password.
	 */
	public static void authenticate(DB db) throws IOException {
		Properties config = new Properties();
		loadConfig(config);
		db.authenticate(config.getProperty("mongo.user"), config.getProperty("mongo.password").toCharArray());
	}

	protected abstract void run() throws Exception;
}
