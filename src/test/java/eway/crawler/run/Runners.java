package eway.crawler.run;

import DB.DBPool;
import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import eway.crawler.TestEnv;

import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * What the job tests share: the runners started as their main starts them, and waiting on Mongo.
 */
class Runners {
	/**
	 * One pool serves every test in the JVM and is built on first use.
	 */
	private static DBPool dBPool;

	/**
	 * The pool as the exporters' main makes it, from dbpool.cfg.
	 */
	static synchronized DBPool dBPool() {
		// Synchronized, so concurrent callers build only one pool.
		if (dBPool == null) {
			// This follows the exporters' main in order: Util is constructed first, then the pool,
			// then ConfigDB reads dbpool.cfg.
			new Util();
			dBPool = new DBPool();
			DBPool.ConfigDB();
		}
		return dBPool;
	}

	/**
	 * Starts RunCategoryExporter, or RunPostExporter, for the site.
	 */
	static void export(DB db, String site, int type, boolean categories, Properties properties) throws Exception {
		BaseRunning runner = categories ? new RunCategoryExporter(dBPool(), properties)
				: new RunPostExporter(dBPool(), properties);
		// The fields are set directly before run(), as the exporters' main sets them.
		runner.SITE_NAME = site;
		runner.collection_type = type;
		runner.db = db;
		runner.run();
	}

	/**
	 * For the runners whose run() waits on their workers.
	 */
	static void startInBackground(final BaseRunning runner) {
		new Thread(new Runnable() {
			public void run() {
				try {
					runner.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * This waits for an exact count, so overshooting it keeps waiting until the 60,000 ms run out.
	 * Counts are cumulative over a test, e.g. 4 exported and later 5.
	 */
	static void waitForStatus(final DBCollection collection, final String status, final int count) throws Exception {
		TestEnv.waitFor(count + " " + status + " in " + collection.getName(), 60000, new Callable<Boolean>() {
			public Boolean call() {
				return collection.count(new BasicDBObject("status", status)) == count;
			}
		});
	}
}
