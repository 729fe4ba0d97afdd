/*
 * Scrapes the table rows of the roms-download.com rom listing and emulator listing and builds one
 * category document per row. For each row it visits the detail page to add an avatar, title and
 * cleaned content, then imports the documents through importCategory. parseContent reduces the
 * detail HTML to a small set of allowed tags. It records each embedded image as an Item in the
 * image collection with a local upload path and swaps the img for a placeholder. It masks allowed
 * tags as @tokens@, strips every other tag and then restores the tokens. The array field is shared
 * by indexRoms and indexEmulator and is never cleared, so the second import call also receives the
 * rom documents.
 */
package eway.crawler.run;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;
import com.mongodb.Mongo;

import eway.crawler.core.CommonStringutils;
import eway.crawler.core.CrawlerDataAccess;
import eway.crawler.model.Item;
import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class romsDownloadIndex
{
	String romsLink = "https://roms-download.com/roms";
	String emulatorLink = "https://roms-download.com/emulators";
	String siteName = "romsDownload";
	Browser browser = new Browser();
	CrawlerDataAccess crawlerDataAccess;
	/**
	 * Used for both listing pages: each tbody row is one console or one emulator.
	 */
	String romsItems = ".//tbody/tr";
	/**
	 * These column paths apply to a rom row: name link, rom count, rating and download count.
	 */
	String cateNameX ="./td[1]/a/text()";
	String linkX ="./td[1]/a/@href";
	String totalRomsX ="./td[2]/text()";
	String ratingX ="./td[3]/text()";
	String totalDownloadsX="./td[4]/text()";
	
	// Get Emulator
	String consoleX ="./td[2]/text()";
	String platformX ="./td[3]/text()";
	String ratingEmulorX ="./td[4]/text()";
	String totalDownloadEmulorX="./td[5]/text()";
	
	// Get Roms Information
	String romsAvatarX=".//div[@class='col-lg-4']/img/@src";
	String romsSeoTitleX=".//div[@class='col-lg-8']/h1/text()";
	String romsContentX = ".//div[@id='roms_text']";
	String emulatorContentX=".//div[@id='emulators_text']";
	ArrayList<DBObject> array =new ArrayList<DBObject>();
	
	// Parser Param
	private final static String A_HREF = "<a[^>]*?href\\s*=\\s*[\"']([^'\"]+?)[\"'].*?>";
	private final static String BASE_DIR = "uploads";
	final static String NEW_LINE_TAG = "(?ism)<br>|<br\\s+.*?/>|<br/>|<div>|<div.*?>";
	public static final String MULTI_BR_TAG = "(\\s*@br@\\s*)+";
	final static String IMG_TAG = "<img[^>]*?src\\s*=\\s*[\"']([^'\"]+?)[\"'].*?>";
	final static String SCRIP_TAG = "(?ism)(<script>|<script\\s+.*?>).*?</script>";
	/**
	 * Removes only opening table, tr and tbody tags; their closing tags fall to the catch-all
	 * strip in parseContent.
	 */
	final static String ESCAPSE_TAGS="(?ism)<table.*?>|<tr>|<tr\\s+.*?>|<tbody.*?>";
	final static String INDIVIDUAL_TAG="(?ism)<[a-z]*\\s*?/>";
	final static String HEADER_TAG="<[hH][0-9]\\s*.*?>";
	final static String STRONG_TAG="(?ism)<strong>|<strong\\s+.*?>";
	final static String STRONG_TAG_END="(?ism)</strong>";
	final static String BOLD_TAG="<[bB]>|<[bB]\\s+.*?>";
	final static String BOLD_TAG_END="</[bB]>";
	final static String UL_TAG="(?ism)<ul>|<ul\\s+.*?>";
	final static String H2_TAG="(?ism)<h2>|<h2\\s+.*?>";
	final static String H3_TAG="(?ism)<h3>|<h3\\s+.*?>";
	final static String H4_TAG="(?ism)<h4>|<h4\\s+.*?>";
	
	final static String UL_TAG_END="(?ism)</ul>";
	final static String H2_TAG_END="(?ism)</h2>";
	final static String H3_TAG_END="(?ism)</h3>";
	final static String H4_TAG_END="(?ism)</h4>";
	
	final static String U_TAG="<[uU]>|<[uU]\\s+.*?>";
	final static String U_TAG_END="</[uU]>";
	final static String LI_TAG="(?ism)<li>|<li\\s+.*?>";
	final static String LI_TAG_END="(?ism)</li>";
	final static String I_TAG="<[iI]>|<[iI]\\s+.*?>";
	final static String I_TAG_END="</[iI]>";
	final static String P_TAG="(?ism)<p>|<p\\s+.*?>";
	final static String P_TAG_END="(?ism)</p>";
	/**
	 * Runs after the tokens are restored, so it drops empty p and strong pairs, including ones
	 * left empty by the stripping.
	 */
	final static String NON_CONTENT_TAG ="(?ism)<p>\\s*</p>|<strong>\\s*</strong>";
	
	
	public romsDownloadIndex(DB db)
	{
		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
	}
	
	/**
	 * Each row's name fills parentname, catename and subcatename alike, and detail pages are
	 * fetched one after another, one request per row.
	 */
	public void indexRoms() throws Exception
	{
		Document document = browser.getDocument(romsLink);
		NodeList nodeList = DOMUtils.xpathList(document, romsItems);
	    for(int i=0; i<nodeList.getLength(); i++)
	    {
	    	Node node = nodeList.item(i);
	    	String cateName = DOMUtils.xmlFromNode(DOMUtils.xpath(node, cateNameX));
	    	String link = DOMUtils.xmlFromNode(DOMUtils.xpath(node, linkX));
	    	String totalRoms = DOMUtils.xmlFromNode(DOMUtils.xpath(node, totalRomsX));
	    	String rating = DOMUtils.xmlFromNode(DOMUtils.xpath(node, ratingX));
	    	String totalDownloads = DOMUtils.xmlFromNode(DOMUtils.xpath(node, totalDownloadsX));
	    	
    		link=browser.getFulUrl(link);
    		BasicDBObject basicDBObject = new BasicDBObject();
    		// Roms or Emulator
    		basicDBObject.append("type", "console");
    		
    		basicDBObject.append("parentname", cateName);
    		basicDBObject.append("catename", cateName);
    		basicDBObject.append("subcatename", cateName);
    		basicDBObject.append("totalRoms", totalRoms);
    		basicDBObject.append("rating", rating);
    		basicDBObject.append("totalDownloads", totalDownloads);
    		basicDBObject.append("link", link);
    		
    		basicDBObject.append("config", "romsDownload");
			basicDBObject.append("status", "init");
			basicDBObject.append("time", new Long("1292925318250"));
			basicDBObject.append("site", "romsDownload");
			
			// Begin get Information
			getRomsInfo(link, basicDBObject);
    		
			array.add(basicDBObject);
	    }
	    System.out.println("Size: "+array.size());
	    // An exception in any detail fetch propagates out before this call, so none of that
	    // listing's rows are imported.
	    crawlerDataAccess.importCategory(array, CrawlerDataAccess.CRAWLER_TYPE);
	}
	
	public void indexEmulator() throws Exception
	{
		Document document = browser.getDocument(emulatorLink);
		NodeList nodeList = DOMUtils.xpathList(document, romsItems);
	    for(int i=0; i<nodeList.getLength(); i++)
	    {
	    	Node node = nodeList.item(i);
	    	String cateName = DOMUtils.xmlFromNode(DOMUtils.xpath(node, consoleX));
	    	String link = DOMUtils.xmlFromNode(DOMUtils.xpath(node, linkX));
	    	// Drops the last path segment, e.g. "a/b/c" gives "a/b"; an href without '/' makes
	    	// substring(0, -1) throw.
	    	link = link.substring(0, link.lastIndexOf("/"));
	    	String console = DOMUtils.xmlFromNode(DOMUtils.xpath(node, consoleX));
	    	String platform = DOMUtils.xmlFromNode(DOMUtils.xpath(node, platformX));
	    	String ratingEmulor = DOMUtils.xmlFromNode(DOMUtils.xpath(node, ratingEmulorX));
	    	String totalDownload = DOMUtils.xmlFromNode(DOMUtils.xpath(node, totalDownloadEmulorX));
	    	
    		link=browser.getFulUrl(link);
    		BasicDBObject basicDBObject = new BasicDBObject();
    		// Roms or Emulator
    		basicDBObject.append("type", "emulator");
    		
    		basicDBObject.append("parentname", cateName);
    		basicDBObject.append("catename", cateName);
    		basicDBObject.append("subcatename", cateName);
    		basicDBObject.append("console", console);
    		basicDBObject.append("platform", platform);
    		basicDBObject.append("rating", ratingEmulor);
    		basicDBObject.append("totalDownloads", totalDownload);
    		basicDBObject.append("link", link);
    		
    		basicDBObject.append("config", "romsDownload");
			basicDBObject.append("status", "init");
			basicDBObject.append("time", new Long("1292925318250"));
			basicDBObject.append("site", "romsDownload");
			
			// Begin get Information
			getEmulatorInfo(link, basicDBObject);
    		
			array.add(basicDBObject);
	    }
	    System.out.println("Size: "+array.size());
	    crawlerDataAccess.importCategory(array, CrawlerDataAccess.CRAWLER_TYPE);
	}
	
	public void getEmulatorInfo(String link, BasicDBObject cat) throws Exception
	{
		System.out.println("link: "+link);
		Document document = browser.getDocument(link);
		// The avatar key is added only when the image path is non-empty; otherwise the document
		// has no avatar field.
		String avatar = DOMUtils.xmlFromNode(DOMUtils.xpath(document, romsAvatarX)).trim();
		if(avatar!=null && !avatar.equals(""))
		{
			avatar = browser.getFulUrl(avatar);
			cat.append("avatar", avatar);
		}
		String seo_title = DOMUtils.xmlFromNode(DOMUtils.xpath(document, romsSeoTitleX));
		String content = DOMUtils.xmlFromNode(DOMUtils.xpath(document, emulatorContentX));
		cat.append("seo_title", seo_title);
		cat.append("content", parseContent(content,cat));
	}
	
	public void getRomsInfo(String link, BasicDBObject cat) throws Exception
	{
		System.out.println("link: "+link);
		Document document = browser.getDocument(link);
		String avatar = DOMUtils.xmlFromNode(DOMUtils.xpath(document, romsAvatarX)).trim();
		if(avatar!=null && !avatar.equals(""))
		{
			avatar = browser.getFulUrl(avatar);
			cat.append("avatar", avatar);
		}
		String seo_title = DOMUtils.xmlFromNode(DOMUtils.xpath(document, romsSeoTitleX));
		String content = DOMUtils.xmlFromNode(DOMUtils.xpath(document, romsContentX));
		cat.append("seo_title", seo_title);
		cat.append("content", parseContent(content,cat));
	}

	/**
	 * Uses a fixed local host and runs the rom listing first, then the emulator listing.
	 */
	public static void main(String[] args)
	{
		DB db = null;
		try
		{
			Mongo mgo = new Mongo("127.0.0.1", 27017);
			db = mgo.getDB("crawler");
			BaseRunning.authenticate(db);
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		try
		{
			romsDownloadIndex romsIndex = new romsDownloadIndex(db);
			romsIndex.indexRoms();
			romsIndex.indexEmulator();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A null html gives an empty string, and every other input goes through entity unescaping,
	 * image extraction, token masking, tag stripping and token restoring in that order.
	 */
	public String parseContent(String html,DBObject info) throws MalformedURLException
	{
		if(html==null){
			return "";
		}
		html = StringEscapeUtils.unescapeHtml(html);
		Pattern p = Pattern.compile(IMG_TAG, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(html);
		StringBuffer sbuf = new StringBuffer();
		int iCount = 0;
		
		// Nothing in this class appends message_title, so alt stays empty for the documents built
		// here.
		String alt = "";
		if(info.get("message_title")!=null)
		{
			alt =(String)info.get("message_title");
		}
		
		String domain = parseDomain((String)info.get("link"));
		while (m.find())
		{
			iCount++;
			String relURL = m.group(1);
			relURL = relURL.replace("\"", "");
			// The image name depends on catename, the source URL and the running count iCount,
			// which starts at 1 for the first image.
			String imageName = CommonStringutils.getImageNameFromUrl((String)info.get("catename"), relURL, iCount);
			StringBuilder currentDir = new StringBuilder(BASE_DIR);
			// The folder is uploads/<slug of catename>/<first character of imageName>/; an empty
			// imageName would throw here.
			currentDir.append("/").append(CommonStringutils.formatSlug((String)info.get("catename"))).append("/").append(imageName.substring(0, 1)).append("/");
			
			// Property
			Item item = new Item();
			item.append("site", siteName);
			item.append("status", "running");
			item.append("time", System.currentTimeMillis()-5*60*1000);
			item.append("folder", currentDir.toString());
			item.append("imageName", imageName);
			item.append("src", getFulUrl(relURL,domain));
			// Each image record is inserted as soon as it is found, so images stay in the
			// collection even if a later step of this method throws.
			crawlerDataAccess.getImageCollection(CrawlerDataAccess.CRAWLER_TYPE).insert(item);

			// @img alt="" src="uploads/[slug]/[first letter]/imageName" @endimg
			String imageTag = "@img alt=\"" + alt + "\" src=\"" + currentDir.toString() + imageName + "\" @endimg";
			// appendReplacement treats '$' and '\' in the replacement as group references and
			// escapes, so alt and the path must not contain them. The @img placeholder has no
			// angle brackets and survives the catch-all strip.
			m.appendReplacement(sbuf, "\r\n " + imageTag + " \r\n");
		}
		m.appendTail(sbuf);

		String content = sbuf.toString();
		
		// Allowed tags become @tokens@ here, before the catch-all strip further down deletes every
		// remaining tag.
		content = content.replaceAll(NEW_LINE_TAG, "@br@");
		content = content.replaceAll(SCRIP_TAG, "");
		content = content.replaceAll(ESCAPSE_TAGS, "");
		content = content.replaceAll(INDIVIDUAL_TAG, "");
		content = content.replaceAll(STRONG_TAG, "@strong@");
		content = content.replaceAll(STRONG_TAG_END, "@endstrong@");
		content = content.replaceAll(BOLD_TAG, "@b@");
		content = content.replaceAll(BOLD_TAG_END, "@endb@");
		
		content = content.replaceAll(UL_TAG, "@ul@");
		content = content.replaceAll(H2_TAG, "@h2@");
		content = content.replaceAll(H3_TAG, "@h3@");
		content = content.replaceAll(H4_TAG, "@h4@");
		content = content.replaceAll(UL_TAG_END, "@endul@");
		content = content.replaceAll(H2_TAG_END, "@endh2@");
		content = content.replaceAll(H3_TAG_END, "@endh3@");
		content = content.replaceAll(H4_TAG_END, "@endh4@");
		content = content.replaceAll(LI_TAG, "@li@");
		content = content.replaceAll(LI_TAG_END, "@endli@");
		content = content.replaceAll(U_TAG, "@u@");
		content = content.replaceAll(U_TAG_END, "@endu@");
		content = content.replaceAll(I_TAG, "@i@");
		content = content.replaceAll(I_TAG_END, "@endi@");
		
		content = content.replaceAll(P_TAG, "@p@");
		content = content.replaceAll(P_TAG_END, "@endp@");
		
		// Only one leading and one trailing marker are removed; runs of several stay.
		if(content.startsWith("@br@"))
		{
			content = content.substring(4);
		}
		if(content.endsWith("@br@"))
		{
			content = content.substring(0,content.length()-4);
		}
		
		// Deletes all tags still present, including closing div, table and script leftovers.
		content = content.replaceAll("(?ism)<.*?>", "");
		// "@endimg" does not contain "@img", so this replacement leaves the closing placeholder
		// for the next line.
		content = content.replaceAll("@img", "<img");
		content = content.replaceAll("@endimg", "/>");
		content = content.replaceAll("@br@", "\r\n");
		content = content.replaceAll("@strong@", "<strong>");
		content = content.replaceAll("@endstrong@", "</strong>");
		content = content.replaceAll("@b@", "<b>");
		content = content.replaceAll("@endb@", "</b>");
		content = content.replaceAll("@i@", "<i>");
		content = content.replaceAll("@endi@", "</i>");
		content = content.replaceAll("@u@", "<u>");
		content = content.replaceAll("@endu@", "</u>");
		content = content.replaceAll("@p@", "<p>");
		content = content.replaceAll("@endp@", "</p>");
		content = content.replaceAll("@ul@", "<ul>");
		content = content.replaceAll("@h2@", "<h2>");
		content = content.replaceAll("@h3@", "<h3>");
		content = content.replaceAll("@h4@", "<h4>");
		content = content.replaceAll("@endul@", "</ul>");
		content = content.replaceAll("@endh2@", "</h2>");
		content = content.replaceAll("@endh3@", "</h3>");
		content = content.replaceAll("@endh4@", "</h4>");
		content = content.replaceAll("@li@", "<li>");
		content = content.replaceAll("@endli@", "</li>");
		content = content.replaceAll("&apos;", "'");
		
		content = content.replaceAll(NON_CONTENT_TAG,"");
		
		content = content.trim();
		return content;
	}
	public String getFulUrl(String link, String domain)
	{
		if (domain == null || domain.length() == 0)
			return link;

		if (link.contains("://")) {
			return link;
		}

		// a protocol-relative link takes the page's protocol
		if (link.startsWith("//")) {
			// indexOf(":")+1 keeps the scheme with its colon, e.g. "https:".
			return domain.substring(0, domain.indexOf(":") + 1) + link;
		}

		if (link.startsWith("/")) {
			return domain + link;
		}

		return domain + "/" + link;
	}
	public String parseDomain(String link) throws MalformedURLException
	{
		URL url = new URL(link);
		// An empty file part drops the path and query, and port -1 (none given) leaves the port
		// out of the string.
		String domain = new URL(url.getProtocol(), url.getHost(), url.getPort(), "").toString();
		return domain;
	}
}
