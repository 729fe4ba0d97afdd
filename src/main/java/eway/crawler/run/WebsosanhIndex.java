/*
 * Crawls the category menu of the websosanh.vn home page. For each menu subitem with an href it
 * fetches the linked page, builds a category document and appends it both to LINK.txt and to the
 * shared list array. indexMenu cuts each menu item's HTML apart by plain string search and calls
 * indexSubMenu for each link. After the loop it passes the whole list to importCategory in one
 * batch. main takes the host, a delay and a Google-cache flag from its arguments.
 */
package eway.crawler.run;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;
import com.mongodb.Mongo;

import eway.crawler.core.CrawlerDataAccess;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebsosanhIndex
{
	String site = "http://websosanh.vn/";
	Browser browser = new Browser();
	CrawlerDataAccess crawlerDataAccess;
	long sleeptime = 0;
	boolean useGoogleCache = false;
	String menuXpath = ".//div[@class='dropdown']//ul [@class='dropdown-menu']/li";
	/**
	 * Reads the data-page-index attribute of the "next" link whose text contains »; indexSubMenu
	 * stores it as the page count.
	 */
	String pagetotal = ".//a[@class='next'][contains(text(),'»')]/@data-page-index";
	final static String API ="http://websosanh.vn/Product/List/ProductByFilter";
	
	/**
	 * Filled by indexSubMenu and imported by indexMenu; nothing here clears it, so it keeps
	 * growing if indexMenu runs more than once on one instance.
	 */
	ArrayList<DBObject> array =new ArrayList<DBObject>();
	private final static String A_HREF = "<a[^>]*?href\\s*=\\s*[\"']([^'\"]+?)[\"'].*?>";
	
	public WebsosanhIndex(DB db)
	{
		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
	}
	public void indexMenu() throws Exception
	{
		Document document = browser.getDocument(site);
		NodeList nodeList = DOMUtils.xpathList(document, menuXpath);
		int count=0;
	    for(int i=0; i<nodeList.getLength(); i++)
	    {
	    	Node node = nodeList.item(i);
	    	String cate = DOMUtils.xmlFromNode(node);
	    	// parentname is the text between the last '>' and the first "</a>", e.g. "<li><a
	    	// href=\"x\">Phones</a><ul>..." gives "Phones".
	    	int firstindex = cate.indexOf("</a>");
	    	String parentname = cate.substring(0,firstindex);
	    	parentname = parentname.substring(parentname.lastIndexOf(">")+1);
	    	// Keeps the text from the nested "<ul" up to the final "</li>", so splitting on
	    	// "</li>" gives one chunk per subitem.
	    	cate = cate.substring(cate.indexOf("<ul"),cate.lastIndexOf("</li>"));
	    	String[] split = cate.split("</li>");
	    	for(int j=0;j<split.length;j++)
	    	{
	    		// Counts every chunk, including ones without an href, so the printed count can
	    		// skip numbers.
	    		count++;
	    		int index = split[j].indexOf("href=");
	    		if(index>-1){
		    		// catename is the text between the last "\">" and the first "</a>". link is
		    		// the text between href=" and title=, so it assumes href comes before title.
		    		// Stray quotes and spaces are then stripped.
		    		String catename = split[j].substring(split[j].lastIndexOf("\">")+2, split[j].indexOf("</a>"));
		    		String link = split[j].substring(split[j].indexOf("href=\"")+6,split[j].indexOf("title="));
		    		link = link.replace("\"", "");
		    		link = link.trim();
		    		
		    		BasicDBObject cat = new BasicDBObject();
		    		cat.append("parentname", parentname);
		    		cat.append("catename", catename);
		    		// Waits before each subpage fetch; sleeptime is 0 unless main sets it.
		    		Thread.sleep(sleeptime);
		    		indexSubMenu(browser.getFulUrl(link),cat);
		    		System.out.println("Count: "+count+"\t"+parentname+"\t"+catename+"\t"+link);
	    		}
	    	}
	    }
	    crawlerDataAccess.importCategory(array, CrawlerDataAccess.CRAWLER_TYPE);
	    System.out.println("Size: "+array.size());
	}
	
	
	public void indexSubMenu(String link, BasicDBObject cat) throws Exception
	{
		Document document = browser.getDocument(link, useGoogleCache);
		BasicDBObject bsDbObj = new BasicDBObject();
		bsDbObj.append("parentname", cat.get("parentname"));
		bsDbObj.append("catename", cat.get("parentname"));
		bsDbObj.append("subcatename", cat.get("catename"));
		bsDbObj.append("link", link);
		bsDbObj.append("api", API);
		// cateid is the text between the last '-' and ".htm", e.g. ".../a-b-123.htm" gives "123";
		// a link without ".htm" throws.
		bsDbObj.append("cateid", link.substring((link.lastIndexOf("-")+1),link.indexOf(".htm")));
		System.out.println("cateid: "+bsDbObj.getString("cateid"));
		bsDbObj.append("config", "websosanh");
		bsDbObj.append("status", "init");
		bsDbObj.append("time", new Long("1292925318250"));
		bsDbObj.append("site", "websosanh");
		try
		{
			// If any step here throws, for example when the page has no "next" link, pagetotal
			// falls back to "1".
			Node text = DOMUtils.xpath(document, pagetotal);
			String pages = DOMUtils.textFromNode(text);
			bsDbObj.append("pagetotal", pages);
		}catch(Exception e)
		{
			bsDbObj.append("pagetotal", "1");
			System.out.println("Link: error: "+link);
		}
		
		// Append a tab-separated record to LINK.txt:
		// PARENTNAME, CATENAME, SUBCATENAME, API, CATEID, LINK, PAGETOTAL
		FileOutputStream fout = new FileOutputStream("LINK.txt",true);
		String tab = "\t";
		StringBuilder sData = new StringBuilder();
		sData.append(bsDbObj.getString("parentname"));
		sData.append(tab);
		sData.append(bsDbObj.getString("catename"));
		sData.append(tab);
		sData.append(bsDbObj.getString("subcatename"));
		sData.append(tab);
		sData.append(bsDbObj.getString("api"));
		sData.append(tab);
		sData.append(bsDbObj.getString("cateid"));
		sData.append(tab);
		sData.append(bsDbObj.getString("link"));
		sData.append(tab);
		sData.append(bsDbObj.getString("pagetotal"));
		sData.append("\n");
		// plain UTF-8 text, a line each record
		fout.write(sData.toString().getBytes("UTF-8"));
		fout.flush();
		fout.close();
		// The document is added only after the file write succeeds, so an exception above leaves
		// it out of the import.
		array.add(bsDbObj);
	}
	
	public static void main(String[] args)
	{
		DB db = null;
		try
		{
			String ip="127.0.0.1";
			if(args.length>=1)
			{
				ip = args[0];
				System.out.println("Connec to: "+ip);
			}
			Mongo mgo = new Mongo(ip, 27017);
			db = mgo.getDB("crawler");
			BaseRunning.authenticate(db);
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			WebsosanhIndex websosanh = new WebsosanhIndex(db);
			if(args.length>=2)
			{
				// The second argument is the delay in milliseconds before each subpage, and a
				// third argument of "1" passes true to getDocument's cache flag.
				websosanh.sleeptime = Long.parseLong(args[1]);
			}
			if(args.length>=3 && args[2].equals("1"))
			{
				websosanh.useGoogleCache = true;
			}
			websosanh.indexMenu();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
