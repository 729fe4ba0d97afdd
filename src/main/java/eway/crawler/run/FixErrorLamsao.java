/*
 * Drains Mongo items with status "exported" for one hard-coded site using ten worker threads. Each
 * worker claims an item, sets the SQL post whose ID equals the item's postid to status "Future"
 * through a pool connection named by the item's site, then marks the item "fixdone". A worker
 * stops for good after its first empty claim. main connects to Mongo, logs in with config.cfg and
 * hands each worker the shared pool through setdBPool before starting its thread.
 */
package eway.crawler.run;

import DB.DBPool;
import DB.DBUtil;
import DB.Util;

import com.galaxy.framework.util.StringUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;

import eway.crawler.core.CrawlerDataAccess;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FixErrorLamsao implements Runnable {
	CrawlerDataAccess crawlerDataAccess;
	/**
	 * Per instance: set by dequeeItem on an empty claim, which ends only this worker's loop.
	 */
	private boolean alldone;
	DBPool dBPool;
	static final String BOLD_TAG = "<[bB]\\s*>";
	static final String BOLD_TAG_END = "</[bB]>";
	static final String IMG_TAG = "<img[^>]*?src\\s*=\\s*[\"']([^'\"]+?)[\"'].*?>";

	public FixErrorLamsao(DB db) {
		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
	}

	@Override
	public void run() {
		while (!alldone) {
			DBObject item = dequeeItem();
			if (item == null) {
				break;
			}
			try {
				fixMeonuoicon(item);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// Claims the oldest exported item not touched in the last five minutes
	private DBObject dequeeItem() {
		// The cutoff is now minus 300000 ms, so an item claimed by any worker stays hidden from
		// the others for five minutes.
		BasicDBObject whereQuery = new BasicDBObject("status", "exported").append("site", "meonuoicon")
				.append("time", new BasicDBObject("$lt", (System.currentTimeMillis() - 5 * 60 * 1000L)));

		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		BasicDBObject updateQuery = new BasicDBObject("$set", new BasicDBObject("time", System.currentTimeMillis()));
		// findAndModify picks the lowest time and stamps it with now in one server-side step, so
		// concurrent workers don't both claim it; the document comes back as it was before the
		// stamp.
		DBObject item = crawlerDataAccess.getItemCollection(CrawlerDataAccess.CRAWLER_TYPE).findAndModify(whereQuery, sortQuery, updateQuery);
		if (item != null) {
			return item;
		}
		alldone = true;
		return null;
	}

	private void fixItem(DBObject item) throws IOException {
		String content = (String) item.get("message_content");
		System.out.println("FixtItem: " + item.get("link"));
		Pattern p = Pattern.compile(IMG_TAG,
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(content);
		StringBuffer sbuf = new StringBuffer();
		while (m.find()) {
			String image = m.group();
			m.appendReplacement(sbuf, "\r\n " + image + " \r\n");
		}
		m.appendTail(sbuf);
		content = sbuf.toString();
		BasicDBObject update = new BasicDBObject("status", "fixdone").append("message_content", content);
		crawlerDataAccess.getItemCollection(CrawlerDataAccess.CRAWLER_TYPE).update(new BasicDBObject("_id", item.get("_id")),
				new BasicDBObject("$set", update), false, false);
	}

	public static void main(String[] args) {
		DB db = null;
		Util util = new Util();
		DBPool dBPool = new DBPool();
		DBPool.ConfigDB();
		// The Mongo host has a fixed default; args[0] replaces it when present.
		String IP = "203.0.113.10";
		if (args.length > 0 && args[0] != null) {
			IP = args[0];
		}
		try {
			Mongo mongo = new Mongo(IP, 27017);
			mongo.setWriteConcern(WriteConcern.ACKNOWLEDGED);
			db = mongo.getDB("crawler");
			BaseRunning.authenticate(db);
		} catch (Exception ex) {
			// Any exception while connecting or logging in ends main before a worker starts.
			ex.printStackTrace();
			return;
		}
		// Ten workers share one Mongo handle and one pool.
		for (int i = 0; i < 10; i++) {
			FixErrorLamsao fixErrorLamsao = new FixErrorLamsao(db);
			fixErrorLamsao.setdBPool(dBPool);
			new Thread(fixErrorLamsao).start();
		}
	}

	private void writeToFile(String fname, String data, boolean append) throws IOException {
		writeToFile(fname, data.getBytes("UTF-8"), append);
	}

	private void writeToFile(String fname, byte[] data, boolean append) throws IOException {
		FileOutputStream os = new FileOutputStream(fname, append);
		os.write(data);
		os.close();
	}

	/**
	 * Makes a slug from the text after StringUtil.clearHornUnicode: trims, turns whitespace runs
	 * into one dash, drops everything but ASCII letters, digits and dashes, collapses dash runs
	 * and lowercases; if that call keeps "Hello  World!!" as is, the result is "hello-world".
	 */
	protected String formatSlug(String input) {
		String slug = StringUtil.clearHornUnicode(input);

		slug = slug.trim();

		slug = slug.replaceAll("\\s+", "-"); // replace white space to -
		slug = slug.replaceAll("[^a-zA-Z0-9-]", ""); // Remove all special
														// character
		slug = slug.replaceAll("-+", "-"); // Replace - +

		slug = slug.toLowerCase();
		return slug;
	}

	private boolean checkIfexist(String slug) throws SQLException {
		System.out.println("Slug: " + slug);
		Connection conn = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			String sql = "select 1 from `wp_posts` where `post_name` = ?";
			conn = dBPool.getConnection("tapchiamthuc");
			pstm = conn.prepareStatement(sql);
			pstm.setString(1, slug);

			rs = pstm.executeQuery();
			if (rs.next()) {
				return true;
			}
		} finally {
			DBUtil.closeObject(rs);
			DBUtil.closeObject(pstm);
			DBUtil.closeObject(conn);

		}

		return false;

	}

	public void setdBPool(DBPool dBPool) {
		this.dBPool = dBPool;
	}

	private void fixMeonuoicon(DBObject item) {
		Connection conn = null;
		PreparedStatement pstm = null;

		try {
			// Number covers int and long values stored in Mongo; intValue turns either into the
			// SQL ID.
			int postId = ((Number) item.get("postid")).intValue();

			conn = dBPool.getConnection((String) item.get("site"));
			String sql = "UPDATE `wp_posts` SET `post_status` = ? WHERE `ID` = ?";

			pstm = conn.prepareStatement(sql);
			pstm.setString(1, "Future");
			pstm.setInt(2, postId);
			// Zero rows means no post had that ID; the item is still marked "fixdone" below, so it
			// is not claimed again.
			int executeUpdate = pstm.executeUpdate();
			if (executeUpdate > 0) {
				System.out.println("Sucess Full: " + postId);
			} else
				System.out.println("Not Found: " + postId);

			BasicDBObject update = new BasicDBObject("status", "fixdone");
			crawlerDataAccess.getItemCollection(CrawlerDataAccess.CRAWLER_TYPE).update(new BasicDBObject("_id", item.get("_id")),
					new BasicDBObject("$set", update), false, false);

		} catch (Exception e) {
			// A failure before the Mongo update leaves the item "exported", so it can be claimed
			// again five minutes after this claim.
			e.printStackTrace();
		} finally {
			DBUtil.closeObject(pstm);
			DBUtil.closeObject(conn);
		}
	}
}
