/*
 * Starts five ItemPliggIndexer threads for the site named in args[0]. No other argument is read,
 * and initDB runs before the threads are created.
 */
package eway.crawler.run;

import eway.crawler.core.ItemPliggIndexer;

import java.net.UnknownHostException;

public class RunItemPliggIndexer extends BaseRunning {
	public RunItemPliggIndexer() throws UnknownHostException {
		super();
	}

	@Override
	protected void run() throws Exception {
		for (int i = 0; i < 5; i++) {
			ItemPliggIndexer indexer = new ItemPliggIndexer(this.SITE_NAME, db);
			new Thread(indexer).start();
		}
	}

	public static void main(String[] args) {
		try {
			RunItemPliggIndexer runIndex = new RunItemPliggIndexer();
			// Without an argument this throws, and the catch prints the error.
			runIndex.SITE_NAME = args[0];
			runIndex.initDB();
			runIndex.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
