/*
 * Starts a single category-exporter thread for one site and passes it the shared connection pool,
 * collection type and loaded properties. main sets up the pool and properties, then takes the site
 * name from args[0], an optional host from args[1] and an optional numeric collection type from
 * args[2]. It calls initDB and then run, in that order.
 */
package eway.crawler.run;

import DB.DBPool;
import DB.Util;

import eway.crawler.export.CategoryExporter;

import java.net.UnknownHostException;
import java.util.Properties;

public class RunCategoryExporter extends BaseRunning {

	public RunCategoryExporter(DBPool dBPool,Properties properties) throws UnknownHostException {
		super();
		this.dBPool = dBPool;
		this.properties = properties;
	}

	DBPool dBPool;
	Properties properties;

	@Override
	protected void run() throws Exception {
		// The loop body runs once, so only one CategoryExporter thread is started.
		for(int i =0; i<1;i++){
			CategoryExporter catExporter = new CategoryExporter(db,this.SITE_NAME);
			catExporter.setdBPool(dBPool);
			catExporter.setCollection_type(this.collection_type);
			catExporter.setProperties(properties);
			new Thread(catExporter).start();
		}
	}
	
	public void setdBPool(DBPool dBPool){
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
			// A load failure is printed and startup continues.
			loadConfig(properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RunCategoryExporter runExportCategory = new RunCategoryExporter(dBPool,properties);
	        runExportCategory.SITE_NAME = args[0];
	        if(args.length>1 && args[1] !=null){
	        	runExportCategory.IP = args[1];
	        }
	        if(args.length>2 && args[2] !=null){
	        	// A non-numeric third argument throws NumberFormatException, which is caught and
	        	// printed, so no thread starts.
	        	runExportCategory.collection_type = Integer.parseInt(args[2]);
	        }
			runExportCategory.initDB();
			runExportCategory.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
