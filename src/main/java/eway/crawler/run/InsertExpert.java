/*
 * Copies each exported item's message_intro into post_excerpt of the SQL post whose id is the
 * item's postid, for the site named by args[0]. Ten threads share the Mongo db, pool and Util;
 * each claims items one at a time, updates through the pool connection named by the site, then
 * sets the item's status to "fixdone". A worker quits after its first empty claim.
 */
package eway.crawler.run;

import DB.DBPool;
import DB.DBUtil;
import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;

import eway.crawler.core.CrawlerDataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class InsertExpert implements Runnable {
	String sitename = "lamsao";
	Util util;
	DBPool dBPool;
	private boolean alldone;
	CrawlerDataAccess crawlerDataAccess;

	public InsertExpert(DB db) {
		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
	}

	@Override
	public void run() {
		while (!alldone) {
			DBObject item = dequeeItem();
			if (item == null) {
				break;
			} else
				try {
					// An SQLException is printed here; the item stays "exported" and is claimable
					// again five minutes after its claim.
					insertExpert(item);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}
	}

	// Claims the oldest exported item not touched in the last five minutes
	private DBObject dequeeItem() {

		// sitename filters the claim, so main sets it before the thread starts.
		BasicDBObject whereQuery = new BasicDBObject("status", "exported").append("site", sitename)
				.append("time", new BasicDBObject("$lt", (System.currentTimeMillis() - 5 * 60 * 1000L)));

		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		BasicDBObject updateQuery = new BasicDBObject("$set", new BasicDBObject("time", System.currentTimeMillis()));
		DBObject item = crawlerDataAccess.getItemCollection(CrawlerDataAccess.CRAWLER_TYPE).findAndModify(whereQuery, sortQuery, updateQuery);
		if (item != null) {
			return item;
		}
		alldone = true;
		return null;
	}

	private void insertExpert(DBObject item) throws SQLException {

		Connection conn = null;
		PreparedStatement pstm = null;

		try {

			String expert = (String) item.get("message_intro");
			// Items without message_intro get no SQL update and keep status "exported"; only their
			// claim time changed.
			if (expert != null) {
				int postid = ((Number) item.get("postid")).intValue();
				String sql = ("UPDATE `wp_posts` SET `post_excerpt`  = ? WHERE `id` = ?");
				conn = dBPool.getConnection(sitename);
				pstm = conn.prepareStatement(sql);
				pstm.setString(1, expert);
				pstm.setInt(2, postid);
				int executeUpdate = pstm.executeUpdate();
				// Zero rows is only printed; the item is still marked "fixdone" and not retried.
				if (executeUpdate >= 1) {
					System.out.println("SUCCESS: " + postid);
				} else
					System.out.println("FAILT: " + postid);

				BasicDBObject update = new BasicDBObject("status", "fixdone");
				crawlerDataAccess.getItemCollection(CrawlerDataAccess.CRAWLER_TYPE).update(new BasicDBObject("_id", item.get("_id")),
						new BasicDBObject("$set", update), false, false);

			}

		} finally {
			DBUtil.closeObject(pstm);
			DBUtil.closeObject(conn);
		}

	}

	public static void main(String[] args) {
		DB db = null;
		Util util = new Util();
		DBPool dBPool = new DBPool();
		DBPool.ConfigDB();
		try {
			// Mongo is fixed to the local machine.
			Mongo mongo = new Mongo("127.0.0.1", 27017);
			mongo.setWriteConcern(WriteConcern.ACKNOWLEDGED);

			db = mongo.getDB("crawler");
			BaseRunning.authenticate(db);

		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		// args[0] is required; without it main throws after connecting, before any worker starts.
		String sitename = args[0];

		System.out.println("sitename: " + sitename);
		for (int i = 0; i < 10; i++) {
			InsertExpert insertExpert = new InsertExpert(db);
			insertExpert.util = util;
			insertExpert.dBPool = dBPool;
			insertExpert.sitename = sitename;

			new Thread(insertExpert).start();
		}

	}

}
