/*
 * Starts seven post-exporter threads for one site, each given the shared connection pool,
 * collection type and properties. main configures the pool, loads properties, and reads the site,
 * an optional host and an optional collection type from the arguments. It then calls initDB and
 * run on the object it builds, which is a RunPostExporter.
 */
package eway.crawler.run;

import DB.DBPool;
import DB.Util;

import eway.crawler.export.PostExporter;

import java.net.UnknownHostException;
import java.util.Properties;

public class PostExporterRun extends BaseRunning {

	DBPool dBPool;
	Properties properties;
	public PostExporterRun(DBPool dBPool,Properties properties) throws UnknownHostException {
		super();
		this.dBPool = dBPool;
		this.properties = properties;
	}
	
	@Override
	protected void run() throws Exception {
		// Seven PostExporter instances run in parallel and hold references to the same db, dBPool
		// and properties objects.
		for(int i =0; i<7;i++){
			PostExporter postExporter = new PostExporter(db,this.SITE_NAME);
			postExporter.setdBPool(dBPool);
			postExporter.setCollection_type(this.collection_type);
			postExporter.setProperties(properties);
			new Thread(postExporter).start();
		}
	}
	
	public void setdBPool(DBPool dBPool){
		this.dBPool = dBPool;
	}
	
	 public void setProperties(Properties properties) {
		this.properties = properties;
	}
	 
	 public static void main(String[] args){
			new Util();
			DBPool dBPool = new DBPool();
			Properties properties = new Properties();
			DBPool.ConfigDB();
			try {
				// A failure to load properties is only printed, so startup goes on with whatever
				// the Properties object holds.
				loadConfig(properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				RunPostExporter runPostExpoter = new RunPostExporter(dBPool,properties);
		        // With no arguments this throws ArrayIndexOutOfBoundsException, which the catch
		        // prints, so nothing starts.
		        runPostExpoter.SITE_NAME = args[0];
		        if(args.length>1 && args[1] !=null){
		        	runPostExpoter.IP = args[1];
		        }
		        if(args.length>2 && args[2] !=null){
		        	runPostExpoter.collection_type = Integer.parseInt(args[2]);
		        }
				runPostExpoter.initDB();
				runPostExpoter.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

}
