/*
 * Starts post exporting for one site. run launches seven PostExporter threads sharing this
 * runner's db, site name, collection type, pool and properties, so initDB must set db first. main
 * loads config.cfg, builds a RunPostExporter from the arguments, then calls initDB and run in that
 * order.
 */
package eway.crawler.run;

import DB.DBPool;
import DB.Util;

import eway.crawler.export.PostExporter;

import java.net.UnknownHostException;
import java.util.Properties;

public class ExporterRun extends BaseRunning {
	DBPool dBPool;
	Properties properties;

	public ExporterRun(DBPool dBPool, Properties properties) throws UnknownHostException {
		this.dBPool = dBPool;
		this.properties = properties;
	}

	@Override
	protected void run() throws Exception {
		for (int i = 0; i < 7; i++) {
			PostExporter exporter = new PostExporter(db, SITE_NAME);
			exporter.setdBPool(dBPool);
			exporter.setCollection_type(collection_type);
			exporter.setProperties(properties);
			new Thread(exporter).start();
		}
	}

	public void setdBPool(DBPool dBPool) {
		this.dBPool = dBPool;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public static void main(String[] args) {
		new Util();
		DBPool dBPool = new DBPool();
		Properties properties = new Properties();
		DBPool.ConfigDB();
		try {
			// A config.cfg read failure is only printed; startup continues with empty properties.
			loadConfig(properties);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			// args[0], the site name, is required; args[1] overrides the Mongo host and args[2]
			// the collection type, parsed as an int.
			RunPostExporter runPostExpoter = new RunPostExporter(dBPool, properties);
			runPostExpoter.SITE_NAME = args[0];
			if (args.length > 1 && args[1] != null) {
				runPostExpoter.IP = args[1];
			}
			if (args.length > 2 && args[2] != null) {
				runPostExpoter.collection_type = Integer.parseInt(args[2]);
			}
			runPostExpoter.initDB();
			runPostExpoter.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
