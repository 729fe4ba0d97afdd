/*
 * Starts ten daily-index threads for one site. Each thread gets the runner's collection type and
 * has all its configs loaded before it starts.
 */
package eway.crawler.run;

import eway.crawler.core.ItemIndexDaily;

import java.net.UnknownHostException;

public class RunIndexDaily extends BaseRunning {
	public RunIndexDaily() throws UnknownHostException {
		super();
	}

	@Override
	protected void run() throws Exception {
		for (int i = 0; i < 10; i++) {
			ItemIndexDaily indexDaily = new ItemIndexDaily(this.SITE_NAME, db);
			indexDaily.setCollection_type(this.collection_type);
			indexDaily.loadAllConfigs();
			new Thread(indexDaily).start();
		}
	}

	public static void main(String[] args) {
		try {
			RunIndexDaily runIndexDaily = new RunIndexDaily();
			runIndexDaily.SITE_NAME = args[0];
			// Here args[1] is the collection type, not a host, so the host cannot be set from the
			// command line.
			if (args.length > 1 && args[1] != null) {
				runIndexDaily.collection_type = Integer.parseInt(args[1]);
			}
			runIndexDaily.initDB();
			runIndexDaily.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
