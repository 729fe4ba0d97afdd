/*
 * Connects to the "crawler" MongoDB database and, in run, sets every item document with status
 * "done" and site "meonuoicon" to status "exported", with its time set five minutes back. query is
 * a separate read-only pass that prints the parentname of each "done" category. main calls only
 * run.
 */
package eway.crawler.run;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DB;
import com.mongodb.Mongo;

import eway.crawler.core.CrawlerDataAccess;

public class UpdateState
{
	CrawlerDataAccess crawlerDataAccess;
	public UpdateState(DB db)
	{
		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
	}
	
	public void run()
	{
		// $set changes only time and status and keeps the other fields of each document; 5*60*1000
		// is five minutes in milliseconds.
		BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("time", (System.currentTimeMillis() - 5*60*1000)).append("status", "exported"));
		// The last two arguments are upsert=false and multi=true, so no document is created when
		// nothing matches, and every match is updated, not only the first.
		crawlerDataAccess.getItemCollection(CrawlerDataAccess.CRAWLER_TYPE).update(new BasicDBObject("status", "done").append("site", "meonuoicon"), update, false, true);
	}
	
	public void query()
	{
		DBObject query = new BasicDBObject("status", "done");
		DBCursor find = crawlerDataAccess.getCategoryCollection(CrawlerDataAccess.CRAWLER_TYPE).find(query);
		while(find.hasNext())
		{
			DBObject curr = find.next();
			String parentName = (String)curr.get("parentname");
			System.out.println(parentName);
		}
	}

	public static void main(String[] args)
	{
		DB db = null;
		String IP = "203.0.113.48";
		// An optional first argument replaces the default host.
		if (args.length > 0 && args[0] != null)
		{
			IP = args[0];
		}
		try
		{
			Mongo mgo = new Mongo(IP, 27017);
			db = mgo.getDB("crawler");
			BaseRunning.authenticate(db);
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		UpdateState update = new UpdateState(db);
		update.run();
	}
}
