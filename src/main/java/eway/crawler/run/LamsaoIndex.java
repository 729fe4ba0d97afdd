/*
 * Builds category records from a site's menu. indexMenu fetches the home page and, for each
 * top-level entry, takes its name and child links; indexSubMenu fetches each child page and adds
 * one record per subcategory heading link, or one for the page itself when it has none. Records
 * collect in array and go to importCategory in one call after the whole menu is walked. main
 * connects to local Mongo, logs in and runs indexMenu once.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LamsaoIndex {
	String site = "http://www.lamsao.com/";
	Browser browser = new Browser();
	CrawlerDataAccess crawlerDataAccess;
	String menuXpath = "//div [@class='listItem']/ul/li";
	String submenuXpath = "//h2 [@class='GFont Bold FS25']";

	/**
	 * Filled by indexSubMenu and never cleared, so it keeps records across calls on one instance.
	 */
	ArrayList<DBObject> array = new ArrayList<DBObject>();
	private static final String A_HREF = "<a[^>]*?href\\s*=\\s*[\"']([^'\"]+?)[\"'].*?>";

	public LamsaoIndex(DB db) {
		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
	}

	public void indexMenu() throws Exception {
		Document document = browser.getDocument(site);

		NodeList nodeList = DOMUtils.xpathList(document, menuXpath);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String cate = DOMUtils.xmlFromNode(node);
			// Parts are cut from the entry's XML by text markers: for <li><a
			// href="f.html">Food</a><ul>...</ul></li> the name is "Food", taken seven characters
			// past ".html">", and the children lie between <ul> and </ul>; a missing marker gives
			// -1 and substring throws.
			String parentname = cate.substring(cate.indexOf(".html\">") + 7, cate.indexOf("</a>"));
			String strlist = cate.substring(cate.indexOf("<ul>") + 4, cate.indexOf("</ul>"));
			String[] split = strlist.split("</li>");
			for (int j = 0; j < split.length; j++) {
				int index = split[j].indexOf("href=");
				if (index > -1) {
					String catename = split[j].substring(split[j].indexOf(".html\">") + 7, split[j].indexOf("</a>"));
					// The link starts six characters past href=, skipping the quote, and ends with
					// ".html"; "<li><a href="soup.html">Soup</a>" gives "soup.html".
					String link = split[j].substring(index + 6, split[j].indexOf(".html") + 5);
					BasicDBObject cat = new BasicDBObject();
					cat.append("parentname", parentname);
					cat.append("catename", catename);
					indexSubMenu(browser.getFulUrl(link), cat);
				}

			}

		}
		System.out.println("Size: " + array.size());

		// Reached only if every submenu fetch succeeded; any exception ends indexMenu first, so
		// nothing is imported.
		crawlerDataAccess.importCategory(array, CrawlerDataAccess.CRAWLER_TYPE);
	}

	public void indexSubMenu(String link, BasicDBObject cat) throws Exception {
		System.out.println("link: " + link);
		Document document = browser.getDocument(link);
		NodeList nodeList = DOMUtils.xpathList(document, submenuXpath);
		String subcatename = "";
		System.err.println(nodeList.getLength());
		// With no headings, one record is made whose subcatename is the text of the navigateBox
		// anchor and whose link is this page.
		if (nodeList.getLength() == 0) {
			Node text = DOMUtils.xpath(document, "//div [@class='navigateBox']/span/a");
			subcatename = DOMUtils.textFromNode(text);
			System.err.println("Khong co: " + subcatename);
			BasicDBObject basicDBObject = new BasicDBObject();
			basicDBObject.append("parentname", cat.get("parentname"));
			basicDBObject.append("catename", cat.get("catename"));
			basicDBObject.append("subcatename", subcatename);
			basicDBObject.append("link", link);
			basicDBObject.append("config", "lamsao");
			basicDBObject.append("status", "init");
			basicDBObject.append("time", Long.valueOf("1292925318250"));
			basicDBObject.append("site", "lamsao");
			array.add(basicDBObject);
			return;
		}

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			subcatename = DOMUtils.textFromNode(node);
			String xml = DOMUtils.xmlFromNode(node);
			String href;
			Pattern p = Pattern.compile(A_HREF,
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			Matcher m = p.matcher(xml);
			// group(1) is the quoted href value; <a class="t" href="/a/b.html"> gives "/a/b.html".
			if (m.find()) {
				href = m.group(1);
				href = browser.getFulUrl(href);
				System.out.println("Href: " + href);

				BasicDBObject basicDBObject = new BasicDBObject();
				basicDBObject.append("parentname", cat.get("parentname"));
				basicDBObject.append("catename", cat.get("catename"));
				basicDBObject.append("subcatename", subcatename);
				basicDBObject.append("link", href);
				basicDBObject.append("config", "lamsao");
				basicDBObject.append("status", "init");
				basicDBObject.append("time", Long.valueOf("1292925318250"));
				basicDBObject.append("site", "lamsao");
				array.add(basicDBObject);
			} else {
				System.err.println("Deo tim thay nay:");
				// The first heading without an anchor ends the method; records already added stay,
				// later headings are skipped.
				return;
			}

		}

	}

	public static void main(String[] args) {
		DB db = null;

		try {
			Mongo mongo = new Mongo("127.0.0.1", 27017);

			db = mongo.getDB("crawler");
			BaseRunning.authenticate(db);

		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		try {
			LamsaoIndex amThuc = new LamsaoIndex(db);
			amThuc.indexMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
