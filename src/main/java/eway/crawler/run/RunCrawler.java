/*
 * Runs a producer-consumer crawl for one site: eight crawler threads fill a bounded queue of link
 * records while five extractor tasks drain it. Before anything starts, run builds one
 * CommonExtractor and loads its delete XPath configs. It registers each public method that carries
 * MethodHandlerAnnotation in an ExtractorHandler under the annotation's key. All extractors share
 * that handler and the queue. run then polls the pool until no task is active and shuts it down.
 */
package eway.crawler.run;

import com.mongodb.DBObject;

import eway.crawler.core.CrawlerDataAccess;
import eway.crawler.core.ItemCrawler;
import eway.crawler.core.ItemPliggCrawler;
import eway.crawler.extractor.CommonExtractor;
import eway.crawler.extractor.ExtractorHandler;
import eway.crawler.extractor.ItemExtractor;
import eway.crawler.model.MethodHandlerAnnotation;

import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RunCrawler extends BaseRunning {

	public RunCrawler() throws UnknownHostException {
		super();
	}

	@Override
	protected void run() throws Exception {
		try {
			// A capacity of 500 bounds the queue shared by the crawler threads and the extractors.
			ArrayBlockingQueue<DBObject> linkQueue = new ArrayBlockingQueue<DBObject>(500);
			ExtractorHandler itemHandler = new ExtractorHandler();
			CommonExtractor commonEx = new CommonExtractor(this.SITE_NAME, db);
			commonEx.setCollection_type(this.collection_type);
			commonEx.loadDelsXpathConfigs();
			// getMethods returns only public methods, inherited ones included, so a handler must
			// be public to be found.
			Method[] methods = commonEx.getClass().getMethods();
			for (Method m : methods) {
				MethodHandlerAnnotation annotation = m.getAnnotation(MethodHandlerAnnotation.class);
				@SuppressWarnings("rawtypes")
				Class[] cArg = new Class[2];
				cArg[0] = Object.class;
				cArg[1] = DBObject.class;
				if (annotation != null) {
					itemHandler.register(annotation.key(), commonEx, m.getName(), cArg);
				}
			}
			// Producers start first, so the queue is already filling when the extractors are
			// submitted.
			putItem2Quee(linkQueue);
			System.out.println("Set fool thread----------------------");
			ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
			for (int i = 0; i < 5; i++) {
				ItemExtractor itemEx = new ItemExtractor(this.SITE_NAME, db);
				itemEx.setCollection_type(this.collection_type);
				itemEx.loadXpathConfigs();
				itemEx.setQueue(linkQueue);
				itemEx.setExtractorHandler(itemHandler);
				System.out.println("Execute pool thread +++++++++++++");
				pool.execute(itemEx);
			}
			while (pool.getActiveCount() > 0) {
				System.out.println("Sleeping executor service _______________________");
				// The pool is rechecked every 300000 ms, which is five minutes.
				Thread.sleep(300000);
			}

			// shutdown only affects the pool; the crawler threads were started as plain threads
			// and are not stopped here.
			pool.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void putItem2Quee(ArrayBlockingQueue<DBObject> linkQueue) {
		// PLIGG_TYPE selects ItemPliggCrawler and any other collection type selects ItemCrawler,
		// with eight threads either way.
		switch (collection_type) {
		case CrawlerDataAccess.PLIGG_TYPE:
			for (int i = 0; i < 8; i++) {
				ItemPliggCrawler spider = new ItemPliggCrawler(this.SITE_NAME, db);
				spider.setQueue(linkQueue);
				new Thread(spider).start();
			}
			break;
		default:
			for (int i = 0; i < 8; i++) {
				ItemCrawler spider = new ItemCrawler(this.SITE_NAME, db);
				spider.setQueue(linkQueue);
				new Thread(spider).start();
			}
			break;
		}
	}
	
	public static void main(String[] args) {
		try {
			RunCrawler runCr = new RunCrawler();
			runCr.SITE_NAME = args[0];
			if (args.length > 1 && args[1] != null) {
				runCr.IP = args[1];
			}
			if(args.length>2 && args[2]!=null){
				runCr.collection_type = Integer.parseInt(args[2]);
			}
			runCr.initDB();
			runCr.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
