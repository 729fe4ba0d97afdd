/*
 * Crawls merchant data for one site using a producer-consumer layout: eight crawler threads feed a
 * 500-slot queue of link records, and five ItemMerchantExtractor tasks drain it. A single
 * MerchantExtractor loads its delete XPath configs. Its methods annotated with
 * MethodHandlerAnnotation are registered by key in one ExtractorHandler shared by all extractors.
 * main fixes collection_type to MERCHANT_TYPE before initDB and run, so no argument chooses it.
 */
package eway.crawler.run;

import com.mongodb.DBObject;

import eway.crawler.core.CrawlerDataAccess;
import eway.crawler.core.ItemCrawler;
import eway.crawler.core.ItemPliggCrawler;
import eway.crawler.extractor.ExtractorHandler;
import eway.crawler.extractor.ItemMerchantExtractor;
import eway.crawler.extractor.MerchantExtractor;
import eway.crawler.model.MethodHandlerAnnotation;

import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RunMerchanCrawler extends BaseRunning {
	
	

	public RunMerchanCrawler() throws UnknownHostException {
		super();
	}

	@Override
	protected void run() throws Exception {
		try {
			ArrayBlockingQueue<DBObject> linkQueue = new ArrayBlockingQueue<DBObject>(
					500);
			ExtractorHandler itemHandler = new ExtractorHandler();
			MerchantExtractor merchantEx = new MerchantExtractor(this.SITE_NAME,
					db);
			merchantEx.setCollection_type(this.collection_type);
			merchantEx.loadDelsXpathConfigs();
			// getMethods returns only public methods, inherited ones included, so a handler must
			// be public to be registered.
			Method[] methods = merchantEx.getClass().getMethods();
			for (Method m : methods) {
				MethodHandlerAnnotation annotation =m.getAnnotation(MethodHandlerAnnotation.class);
				@SuppressWarnings("rawtypes")
				Class[] cArg = new Class[2];
				cArg[0] = Object.class;
				// Each handler is registered with the parameter types (Object, DBObject).
				cArg[1] = DBObject.class;
				if(annotation!=null) {
					itemHandler.register(annotation.key(),merchantEx, m.getName(), cArg);
				}
				
			}

			// Crawler threads start before the extractors are submitted, so links can already be
			// queued.
			putItem2Quee(linkQueue);
			System.out.println("Set fool thread----------------------");
			ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors
					.newCachedThreadPool();
			for (int i = 0; i < 5; i++) {
				ItemMerchantExtractor itemEx = new ItemMerchantExtractor(
						this.SITE_NAME, db);
				itemEx.setCollection_type(this.collection_type);
				itemEx.loadXpathConfigs();
				itemEx.setQueue(linkQueue);
				itemEx.setExtractorHandler(itemHandler);
				System.out
						.println("Execute pool thread +++++++++++++");
				pool.execute(itemEx);
			}
			while (pool.getActiveCount() > 0) {
				System.out
						.println("Sleeping executor service _______________________");
				// Polls every five minutes (300000 ms) until no pool task is active.
				Thread.sleep(300000);
			}

			// Only the pool is shut down; the crawler threads run on their own.
			pool.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void putItem2Quee(ArrayBlockingQueue<DBObject> linkQueue) {
		switch (collection_type) {
		case CrawlerDataAccess.PLIGG_TYPE:
			for (int i = 0; i < 8; i++) {
				ItemPliggCrawler spider = new ItemPliggCrawler(this.SITE_NAME,
						db);
				spider.setQueue(linkQueue);
				new Thread(spider).start();
			}
			break;
		default:
			for (int i = 0; i < 8; i++) {
				ItemCrawler spider = new ItemCrawler(this.SITE_NAME, db);
				// Only this branch passes a collection type to the crawler, and it takes that type
				// from getCollectionType.
				spider.setCollection_type(getCollectionType());
				spider.setQueue(linkQueue);
				new Thread(spider).start();
			}
			break;
		}
	}

	public static void main(String[] args) {

		try {
			RunMerchanCrawler runMerchanCr = new RunMerchanCrawler();
			runMerchanCr.SITE_NAME = args[0];
			// Because of this, the switch in putItem2Quee branches on MERCHANT_TYPE.
			runMerchanCr.collection_type = CrawlerDataAccess.MERCHANT_TYPE;
			if (args.length > 1 && args[1] != null) {
				runMerchanCr.IP = args[1];
			}
			runMerchanCr.initDB();
			runMerchanCr.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
