/*
 * Scrapes the menu anchors of one fixed site and stores each one as a category record for later
 * crawling. indexMenu fetches the home page through Browser and selects every anchor with class
 * menu by XPath. It turns each href into an absolute link and each title into a category name, and
 * collects one record per anchor into the shared list. A single importCategory call then writes
 * the whole list. main opens the local crawler database, authenticates, and runs indexMenu once.
 */
package eway.crawler.run;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;
import com.mongodb.Mongo;

import eway.crawler.core.CrawlerDataAccess;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Naungon {

	String site = "http://naungon.com/";
	String menuXpath = "//a [@class='menu']";
	
	Browser browser = new Browser();
	
	CrawlerDataAccess crawlerDataAccess ;
	/**
	 * Records build up here across indexMenu calls on the same instance, because nothing clears
	 * the list.
	 */
	ArrayList<DBObject> array = new ArrayList<DBObject>();
	public Naungon(DB db){
		crawlerDataAccess = new CrawlerDataAccess(db);
		// initColletion is called once here, before any importCategory call made by indexMenu.
		crawlerDataAccess.initColletion();
	}
	
	public void indexMenu() throws Exception{
		Document doc   = browser.getDocument(site);
		Node node;
		NodeList nodeList = DOMUtils.xpathList(doc, menuXpath);
		for(int i =0; i<nodeList.getLength(); i++){
			node = nodeList.item(i);
			NamedNodeMap att = node.getAttributes();
			Node href = att.getNamedItem("href");
			Node cate = att.getNamedItem("title");
			String link =  DOMUtils.textFromNode(href);
			// Relative menu hrefs are resolved to full URLs, so the stored link can be fetched
			// directly.
			link = browser.getFulUrl(link);
			String catename = DOMUtils.textFromNode(cate);
			BasicDBObject obj = new BasicDBObject();
			obj.append("catename", catename);
			obj.append("link", link);
			// Every record gets status init, the same site and config value, and a fixed time
			// value.
			obj.append("config", "naungon");
			obj.append("status", "init");
			obj.append("time", Long.valueOf("1292925318250"));
			obj.append("site", "naungon");
			array.add(obj);
		}
		System.out.println("Size: " + array.size());
		crawlerDataAccess.importCategory(array, CrawlerDataAccess.CRAWLER_TYPE);
	}

	
	public static void main(String[] args) {
		DB db=null;
		 try {
		 Mongo mg = new Mongo("127.0.0.1", 27017);
		       db = mg.getDB("crawler");
		        BaseRunning.authenticate(db);
		 } catch (Exception e){
		         e.printStackTrace();
		         return;
		 }
				 
		Naungon n =new Naungon(db);
		try {
			n.indexMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
