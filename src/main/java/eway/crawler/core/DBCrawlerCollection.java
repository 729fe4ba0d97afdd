/*
 * Holds the collection type, defaulting to CRAWLER_TYPE, that subclasses use to pick their
 * collections.
 */
package eway.crawler.core;

public class DBCrawlerCollection {
	protected int collection_type = CrawlerDataAccess.CRAWLER_TYPE;

	public void setCollection_type(int collection_type) {
		this.collection_type = collection_type;
	}

}
