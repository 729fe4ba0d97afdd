/*
 * Starts one exporter thread for one site and picks the exporter kind from collection_type: 0 for
 * provinces, 1 for merchants. main configures the pool, loads properties, and reads the site name,
 * an optional host and the exporter kind from the arguments before initDB and run. The chosen
 * exporter gets the shared pool, the properties, and the same selector value as its collection
 * type.
 */
package eway.crawler.run;

import DB.DBPool;
import DB.Util;

import eway.crawler.export.BaseExporter;
import eway.crawler.export.MerchantExporter;
import eway.crawler.export.ProvinceExporter;

import java.net.UnknownHostException;
import java.util.Properties;

public class RunMerchantExporter extends BaseRunning {
	private static final int PROVINCE_EXPORTER = 0;
	private static final int MERCHANT_EXPORTER=1;
	public RunMerchantExporter(DBPool dBPool,Properties properties) throws UnknownHostException {
		super();
		this.dBPool = dBPool;
		this.properties = properties;
	}

	DBPool dBPool;
	Properties properties;

	@Override
	protected void run() throws Exception {
		 BaseExporter exporter;
		// Any other value prints the valid choices and returns without starting a thread; for
		// example, 2 ends up here.
		switch(collection_type){
		case PROVINCE_EXPORTER:
			exporter = new ProvinceExporter(db,this.SITE_NAME);
			break;
		case MERCHANT_EXPORTER:
			exporter = new MerchantExporter(db,this.SITE_NAME);
			break;
		default:
			System.out.println("Invalid export type: PROVINCE_EXPORTER =0\t"+ "MERCHANT_EXPORTER=1");
			return;
		}
		exporter.setdBPool(dBPool);
		// The exporter receives the selector itself, so a province exporter always gets 0 and a
		// merchant exporter always gets 1.
		exporter.setCollection_type(this.collection_type);
		exporter.setProperties(properties);
		new Thread(exporter).start();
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
			// A load failure is only printed, so the exporter may start with empty properties.
			loadConfig(properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RunMerchantExporter runMerchantExporter = new RunMerchantExporter(dBPool,properties);
	        runMerchantExporter.SITE_NAME = args[0];
	        if(args.length>1 && args[1] !=null){
	        	runMerchantExporter.IP = args[1];
	        }
	        if(args.length>2 && args[2] !=null){
	        	// Without args[2], the exporter kind is whatever collection_type already holds.
	        	runMerchantExporter.collection_type = Integer.parseInt(args[2]);
	        }
			runMerchantExporter.initDB();
			runMerchantExporter.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
