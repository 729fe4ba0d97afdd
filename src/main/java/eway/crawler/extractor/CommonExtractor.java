/*
 * Turns nodes picked out of crawled pages into field values for a MongoDB item, and queues the
 * files those pages reference. Each handler is tagged with a message.* key and gets the matched
 * DOM node or node list plus the item being built; the string it returns is what gets stored.
 * Several handlers also read fields already on that item, such as message_title, link, category
 * and itemid. Images, ROMs and emulator files are not fetched here: a record with status running,
 * the source URL and a folder from getCurrentDir goes into a queue collection, and the local path
 * is returned instead. The content parsers turn wanted tags into @marker@ tokens, strip every
 * other tag, then restore the markers, while merchant JSON is flattened into merchant, province
 * and district collections.
 */
package eway.crawler.extractor;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DB;

import eway.crawler.config.ConfigurationUtils;
import eway.crawler.core.CommonStringutils;
import eway.crawler.core.CrawlerDataAccess;
import eway.crawler.core.DBCrawlerCollection;
import eway.crawler.model.ConfigCollection;
import eway.crawler.model.ConfigItem;
import eway.crawler.model.Item;
import eway.crawler.model.MethodHandlerAnnotation;
import eway.crawler.utils.DOMUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringEscapeUtils;
import org.bson.types.ObjectId;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonExtractor extends DBCrawlerCollection {

  /**
   * siteName picks the delete-xpath config folder and the entry inside it. It also switches on the
   * site-specific branches below and is written into every queued record.
   */
  String siteName = "";
  protected CrawlerDataAccess crawlerDataAccess;
  protected static final String IMAGE_BASE_DIR = "uploads";
  protected static final String ROMS_BASE_DIR = "roms";
  protected static final String EMULATOR_BASE_DIR = "emulatofiles";
  protected static final String GIABAONHIEU_BASE_DIR = "uploads/ThumbImages/Store/images/";
  protected static final String CAMNANGDUOCLIEU_SITE = "http://camnangduoclieu.com/";
  protected static final String TEESHOPE_BASE_DIR = "";
  /**
   * Stays null until loadDelsXpathConfigs runs, so that call must come before extractContent,
   * which dereferences it.
   */
  protected Map<String, ConfigCollection> delConfigs;
  /**
   * Reassigned on every extractContent call, so it only holds the latest lookup and is shared by
   * all calls on the same instance.
   */
  protected ConfigCollection configDels;

  public void loadDelsXpathConfigs() {
    // Loads every config under xpathConfig/<siteName>/dels; extractContent then looks up the entry
    // keyed by siteName itself.
    delConfigs = ConfigurationUtils.loadAllConfig("xpathConfig/" + siteName + "/dels");
  }

  public CommonExtractor(String siteName, DB db) {
    this.siteName = siteName;
    this.crawlerDataAccess = new CrawlerDataAccess(db);
    // The access object's collections are set up once here, before any handler inserts into them.
    crawlerDataAccess.initColletion();
  }

  @MethodHandlerAnnotation(key = "message.content")
  public String extractContent(Object obj,  DBObject item) throws Exception {
    Node node = (Node) obj;

    // With no entry for this site the node is left whole; otherwise only what the configured
    // xpaths find is pruned.
    configDels = delConfigs.get(siteName);

    if (configDels != null) {
      for (ConfigItem configItem : configDels) {
        String xpath = configItem.getValue();
        // Each configured xpath removes at most the one node DOMUtils.xpath returns, and the
        // removal changes the caller's DOM in place.
        Node nodeDel = DOMUtils.xpath(node, xpath);

        if (nodeDel != null) {
          nodeDel.getParentNode().removeChild(nodeDel);
        }
      }
    }

    // The pruned node is serialised back to markup and is always cleaned by parseCaythuocdangian,
    // which also queues the images it finds.
    return this.parseCaythuocdangian(DOMUtils.xmlFromNode(node),item);
  }

  @MethodHandlerAnnotation(key = "message.title")
  public String extractTitle(Object obj,  DBObject item) throws Exception {
    Node node = (Node) obj;

    String title = DOMUtils.textFromNode(node);
    // Entities are decoded first, then "&apos;" is replaced on its own, because the unescape step
    // does not turn it into a quote.
    title = StringEscapeUtils.unescapeHtml(title);
    title = title.replaceAll("&apos;", "'");

    return title;
  }  

  @MethodHandlerAnnotation(key = "message.tag")
  public String extractTag(Object obj,  DBObject item) throws Exception {

    // Unlike the single-node handlers, this one receives a NodeList.
    NodeList nodeList = (NodeList) obj;
    String tags = "";

    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      // Every tag is followed by a comma, so two nodes give "a,b," and an empty list gives an
      // empty string.
      tags += DOMUtils.textFromNode(node) + ",";
    }

    return tags;
  }  

  @MethodHandlerAnnotation(key = "message.intro")
  public String extractIntro(Object obj,  DBObject item) throws Exception {
    Node node = (Node) obj;

    String intro = DOMUtils.textFromNode(node);
    // Unlike extractTitle, no general entity decoding is done here; only &apos; is replaced.
    intro = intro.replaceAll("&apos;", "'");

    return intro;
  }  

  @MethodHandlerAnnotation(key = "message.merchants")
  public String extractMerchants(Object obj,  DBObject dbitem) throws Exception {

    String xmlFromNode = DOMUtils.xmlFromNode((Node) obj);
    if (!isValidJson(xmlFromNode))
      return "Size: 0";

    // The markup is cut from the first "{" to the last "}" inclusive, dropping the text or tags
    // around the JSON. Without braces, indexOf yields -1 and substring throws.
    xmlFromNode = xmlFromNode.substring(xmlFromNode.indexOf("{"), xmlFromNode.lastIndexOf("}") + 1);
    JSONObject jsonObj = new JSONObject(xmlFromNode);
    JSONArray jsonProducts = jsonObj.getJSONArray("Products");
    int i = 0;
    // Each Products entry becomes one merchant record; i is declared outside the loop so its final
    // value is the count reported below.
    for (i = 0; i < jsonProducts.length(); i++) {
      JSONObject jsonItem = jsonProducts.getJSONObject(i);
      this.parsertMerchant(jsonItem, dbitem);
    }

    int j = 0;
    // Provins is optional. A missing array or a failing entry is logged with the item's link, and
    // j keeps the number of entries handled before the failure, e.g. 0 when the key is absent.
    try {
      JSONArray jsonProvins = jsonObj.getJSONArray("Provins");

      for (j = 0; j < jsonProvins.length(); j++) {
        JSONObject jsonItem = jsonProvins.getJSONObject(j);
        this.parsertProvins(jsonItem, dbitem);
      }
    } catch (Exception ex) {
      System.out.println("Don't have provins: " + dbitem.get("link"));
    }

    // Three products and two Provins entries give "Merchant Size: 3 - Districts Size: 2"; j counts
    // Provins entries, not districts.
    return "Merchant Size: " + i + " - Districts Size: " + j;
  }

  @MethodHandlerAnnotation(key = "message.thumnail")
  public String extractThumnail(Object obj,  DBObject dbitem) throws Exception {
    Node node = (Node) obj;
    String src = DOMUtils.textFromNode(node);
    // The link's scheme, host and port are used to resolve a relative src; a malformed link throws
    // here.
    String domain = this.parseDomain((String) dbitem.get("link"));
    // Inline base64 data images are not queued, and the field stores an empty path.
    if(src.contains(";base64")) return "";
    
    // For one site, a "_thunho" marker is dropped from the src before use.
    if (siteName.equals("doctin.net"))
      src = src.replace("_thunho", "");

    // With a non-empty message_region the name is built from title-region, otherwise from the
    // title alone. Either way message_title must already be on dbitem.
    String imageName = "", region = (String) dbitem.get("message_region");
    if (region != null && !region.equals("")) {
      imageName = CommonStringutils.getImageNameFromUrl(dbitem.get("message_title") + "-" + dbitem.get("message_region"), src);
    } else {
      imageName = CommonStringutils.getImageNameFromUrl((String) dbitem.get("message_title"), src);
    }
    String currentDir = getCurrentDir(dbitem, imageName, IMAGE_BASE_DIR);
    
    Item item = new Item();
    item.append("site", siteName);
    item.append("status", "running");
    // The queue record's time is set 5 * 60 * 1000 = 300000 ms before now.
    item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);
    item.append("folder", currentDir);
    item.append("imageName", imageName);
    item.append("src", this.getFulUrl(src, domain));

    // The download is only recorded here; the item stores folder plus name, which match the
    // record's folder and imageName fields.
    crawlerDataAccess.getImageCollection(collection_type).insert(item);
    
    return currentDir + imageName ;
  }

  @MethodHandlerAnnotation(key = "message.downloadUrl")
  public String extractDownloadUrlRoms(Object obj,  DBObject dbitem) throws Exception {
    Node node = (Node) obj;
    String src = DOMUtils.textFromNode(node);
    String domain = this.parseDomain((String) dbitem.get("link"));

    String fileName = "", region = (String) dbitem.get("message_region");
    if (region != null && !region.equals("")) {
      fileName = CommonStringutils.getFileNameDownloadFromUrl(dbitem.get("message_title") + "-" + dbitem.get("message_region"), src);
    } else {
      fileName = CommonStringutils.getFileNameDownloadFromUrl((String) dbitem.get("message_title"), src);
    }
    String currentDir = getCurrentDir(dbitem, fileName, ROMS_BASE_DIR);
    
    src = this.getFulUrl(src, domain);
   
    // The absolute source URL is kept under message_downloadUrlOriginal, while the field itself
    // gets the local path.
    dbitem.put("message_downloadUrlOriginal", src);

    Item item = new Item();
    item.append("site", siteName);
    item.append("status", "running");
    item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);
    item.append("folder", currentDir);
    item.append("fileName", fileName);
    item.append("src", src);

    // ROM and emulator files go to the file collection, which, unlike the image collection, takes
    // no collection_type.
    crawlerDataAccess.getFileCollection().insert(item);
    
    return currentDir + fileName;
  }
  
  @MethodHandlerAnnotation(key = "message.emulatorUrl")
  public String extractDownloadUrlEmulator(Object obj,  DBObject dbitem) throws Exception {
    Node node = (Node) obj;
    String src = DOMUtils.textFromNode(node);
    String domain = this.parseDomain((String) dbitem.get("link"));

    // The name suffix here is message_platform instead of message_region.
    String fileName = "", platform = (String) dbitem.get("message_platform");
    if (platform != null && !platform.equals("")) {
      fileName = CommonStringutils.getFileNameDownloadFromUrl(dbitem.get("message_title") + "-" + platform, src);
    } else {
      fileName = CommonStringutils.getFileNameDownloadFromUrl((String) dbitem.get("message_title"), src);
    }
    String currentDir = getCurrentDir(dbitem, fileName, EMULATOR_BASE_DIR);
    

    src = this.getFulUrl(src, domain);
    // Both the local path and the remote source end up on the item, the latter under
    // message_emulatorOriginal.
    dbitem.put("message_emulatorOriginal", src);
    
    Item item = new Item();
    item.append("site", siteName);
    item.append("status", "running");
    item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);
    item.append("folder", currentDir);
    item.append("fileName", fileName);
    item.append("src", src);

    crawlerDataAccess.getFileCollection().insert(item);
    
    return currentDir + fileName;
  }

  @MethodHandlerAnnotation(key = "message.images")
  public String extractImages(Object obj,  DBObject dbitem) throws Exception {
    String images = "";
    // A null node gives the literal string "null", not an empty value.
    if (obj == null) {
      System.out.println("Cannot find");
      return "null";
    }
    // The image URLs are read from each list image's onerror attribute, not from its src.
    NodeList nodeList = DOMUtils.xpathList((Node) obj,".//ul/li/a/img/@onerror");
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      String src = DOMUtils.textFromNode(node);
      String extention = CommonStringutils.getExtentionFile(src);
      // The URL starts just after "=" at the first "=http" and ends before the last dot;
      // getExtentionFile's result is then appended. Without "=http", indexOf gives -1, so the cut
      // starts at index 0.
      src = src.substring(src.indexOf("=http")+1,src.lastIndexOf("."));
      src = src + extention;
      // The loop index i is passed so that images sharing one title still get distinct names.
      String imageName = CommonStringutils.getImageNameFromUrl((String) dbitem.get("message_title"), src, i);
      String currentDir = getCurrentDir(dbitem, imageName, IMAGE_BASE_DIR);
      
      Item item = new Item();
      item.append("site", siteName);
      item.append("status", "running");
      // itemid must be a valid ObjectId hex string, or the ObjectId constructor throws and the
      // rest of the list is not queued.
      item.append("product", new ObjectId(dbitem.get("itemid").toString()));
      item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);
      item.append("folder", currentDir);
      item.append("imageName", imageName);
      item.append("src", src);

      crawlerDataAccess.getImageCollection(collection_type).insert(item);
      
      // Each path is followed by ";", so two images yield "p1;p2;".
      images += currentDir + imageName + ";";
    }

    return images;
  }

  /**
   * Builds baseDir/categorySlug/firstChar/ by loading the item's category document and slugging
   * its catename. With base uploads, slug S and file "abc.jpg" the result is "uploads/S/a/"; with
   * an empty base the leading slash is skipped, giving "S/a/". The category must exist in the
   * category collection, and an empty file name makes substring(0, 1) throw.
   */
  private String getCurrentDir(DBObject dbitem,String fileName, String baseDir) throws Exception { 
      StringBuilder currentDir = new StringBuilder(baseDir);
      
      BasicDBObject query = new BasicDBObject("_id", dbitem.get("category"));
      DBCursor find = crawlerDataAccess.getCategoryCollection(collection_type).find(query);
      
      DBObject category = find.next();
      String cateName = (String)category.get("catename");
      cateName = CommonStringutils.formatSlug(cateName);
      // sub folder per category, then per first character of the file name
      currentDir.append((baseDir.equals("")?"":"/")).append(cateName).append("/").append(fileName.substring(0, 1)).append("/");
      return currentDir.toString();

  }
  
  @MethodHandlerAnnotation(key = "message.image")
  public String extractSunfrogImage(Object obj,  DBObject dbitem) throws Exception {
    String images = "";
    if (obj == null) {
      System.out.println("Cannot find");
      return "null";
    }
    Node node = (Node) obj;
    String src = DOMUtils.textFromNode(node);
    String extention = CommonStringutils.getExtentionFile(src);
    src = src.substring(src.indexOf("=http")+1,src.lastIndexOf("."));
    src = src + extention;
    
    // The name comes from the link's last path segment, cut before "p.html" or else before
    // ".html". A segment "blue-tee-12p.html" gives "blue-tee-12"; with neither suffix the whole
    // segment is used.
    String imagetitle =(String) dbitem.get("link");
    int indextP = imagetitle.indexOf("p.html");
    if (indextP < 0) 
        indextP = imagetitle.indexOf(".html");
    
    if (indextP < 0)
        imagetitle = imagetitle.substring(imagetitle.lastIndexOf("/")+1);
    else
        imagetitle = imagetitle.substring(imagetitle.lastIndexOf("/")+1,indextP);  
    String imageName= CommonStringutils.getImageNameTeeshope(imagetitle,  src);
    // A protocol-relative src on one image host gets "http:", and any other src not starting with
    // http gets a fixed site root. This happens after the name is built, so the name comes from
    // the raw src.
    if(src.startsWith("//images.sunfrogshirts.com"))
      src = "http:" + src;
    else if (!src.startsWith("http"))
      src = "https://www.sunfrog.com/" + src;
    
    
    // TEESHOPE_BASE_DIR is empty, so the folder starts at the category slug.
    String currentDir = getCurrentDir(dbitem, imageName, TEESHOPE_BASE_DIR);
    
    
    Item item = new Item();
    item.append("site", siteName);
    item.append("status", "running");
    item.append("product", new ObjectId(dbitem.get("itemid").toString()));
    item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);
    item.append("folder", currentDir);
    item.append("imageName", imageName);
    item.append("src", src);

    crawlerDataAccess.getImageCollection(collection_type).insert(item);
      
    images +=  currentDir + imageName ;
    
    return images;
  }
 
  @MethodHandlerAnnotation(key = "message.regularprice")
  public String regularPrice(Object obj,  DBObject dbitem) throws Exception {
    String price = "";
    if (obj == null) {
      System.out.println("Cannot find regularprice");
      return "null";
    }
    Node node = (Node) obj;
    price = DOMUtils.textFromNode(node);
    // Only "$" is removed: "$1,299.00" becomes "1,299.00", with separators and spaces kept.
    price = price.replace("$", "");
    
    return price;
  }
  
  @MethodHandlerAnnotation(key = "message.saleprice")
  public String salePrice(Object obj,  DBObject dbitem) throws Exception {
    String price = "";
    if (obj == null) {
      System.out.println("Cannot find saleprice");
      return "null";
    }
    Node node = (Node) obj;
    price = DOMUtils.textFromNode(node);
    price = price.replace("$", "");
    
    return price;
  }

  /**
   * Breaks and div openings both become the same line-break marker.
   */
  static final String NEW_LINE_TAG = "(?ism)<br>|<br\\s+.*?/>|<br/>|<div>|<div.*?>";
  public static final String MULTI_BR_TAG = "(\\s*@br@\\s*)+";
  /**
   * Group 1 is the quoted src value; single or double quotes are accepted.
   */
  static final String IMG_TAG = "<img[^>]*?src\\s*=\\s*[\"']([^'\"]+?)[\"'].*?>";
  static final String SCRIP_TAG = "(?ism)(<script>|<script\\s+.*?>).*?</script>";
  /**
   * Table, row and tbody openings are dropped; their closing tags are left for the generic tag
   * strip.
   */
  static final String ESCAPSE_TAGS = "(?ism)<table.*?>|<tr>|<tr\\s+.*?>|<tbody.*?>";
  static final String INDIVIDUAL_TAG = "(?ism)<[a-z]*\\s*?/>";
  static final String HEADER_TAG = "<[hH][0-9]\\s*.*?>";
  static final String STRONG_TAG = "(?ism)<strong>|<strong\\s+.*?>";
  static final String STRONG_TAG_END = "(?ism)</strong>";
  static final String BOLD_TAG = "<[bB]>|<[bB]\\s+.*?>";
  static final String BOLD_TAG_END = "</[bB]>";
  static final String UL_TAG = "(?ism)<ul>|<ul\\s+.*?>";
  static final String H2_TAG = "(?ism)<h2>|<h2\\s+.*?>";
  static final String H3_TAG = "(?ism)<h3>|<h3\\s+.*?>";
  static final String H4_TAG = "(?ism)<h4>|<h4\\s+.*?>";
  static final String UL_TAG_END = "(?ism)</ul>";
  static final String H2_TAG_END = "(?ism)</h2>";
  static final String H3_TAG_END = "(?ism)</h3>";
  static final String H4_TAG_END = "(?ism)</h4>";
  static final String U_TAG = "<[uU]>|<[uU]\\s+.*?>";
  static final String U_TAG_END = "</[uU]>";
  static final String LI_TAG = "(?ism)<li>|<li\\s+.*?>";
  static final String LI_TAG_END = "(?ism)</li>";
  static final String I_TAG = "<[iI]>|<[iI]\\s+.*?>";
  static final String I_TAG_END = "</[iI]>";
  static final String P_TAG = "(?ism)<p>|<p\\s+.*?>";
  static final String P_TAG_END = "(?ism)</p>";
  /**
   * Applied after the markers are restored, so it sees real <p></p> and <strong></strong> pairs
   * holding only whitespace.
   */
  static final String NON_CONTENT_TAG = "(?ism)<p>\\s*</p>|<strong>\\s*</strong>";
  /**
   * DIV_TAG, TBL_TAG and TD_TAG need whitespace after the tag name, so a bare <table> or <td> does
   * not match.
   */
  static final String DIV_TAG = "<div\\s+.*?>";
  static final String DIV_TAG_END = "</div>";
  static final String TBL_TAG = "<table\\s+.*?>";
  static final String TBL_TAG_END = "</table>";
  static final String TD_TAG = "<td\\s+.*?>";
  static final String TD_TAG_END = "</td>";

  public String parseWebsosanhContent(String content,DBObject obj) throws MalformedURLException {

    content = StringEscapeUtils.unescapeHtml(content);

    content = content.replaceAll(NEW_LINE_TAG, "@br@");
    //Fomat for table
    content = content.replaceAll(TBL_TAG,"@tbl@");
    content = content.replaceAll(DIV_TAG_END,"");
    content = content.replaceAll(TBL_TAG_END,"@endtbl@");
    content = content.replaceAll(TD_TAG,"@td@");
    content = content.replaceAll(TD_TAG_END,"@entd@");

    // Only one leading and one trailing marker are cut here; whatever is left at the ends
    // collapses into a break that trim() removes.
    if (content.startsWith("@br@")) {
      content = content.substring(4);
    }

    if (content.endsWith("@br@")) {
      content = content.substring(0, content.length() - 4);
    }

    content = content.replaceAll(MULTI_BR_TAG, "\r\n");
    //Fomat for table
    content = content.replaceAll("@tbl@","<table>");
    content = content.replaceAll("@endtbl@","</table>");
    content = content.replaceAll("@td@","<td>");
    content = content.replaceAll("@entd@","</td>");
    content = content.trim();

    return content;
  }
  
  /**
   * Runs the same passes as parseWebsosanhContent, but collapsed breaks become "<br/>". Unlike
   * CRLF, trim() does not remove a break tag left at either end.
   */
  public String parseTeeshopeContent(String content,DBObject obj) throws MalformedURLException {

    content = StringEscapeUtils.unescapeHtml(content);

    content = content.replaceAll(NEW_LINE_TAG, "@br@");
    //Fomat for table
    content = content.replaceAll(TBL_TAG,"@tbl@");
    content = content.replaceAll(DIV_TAG_END,"");
    content = content.replaceAll(TBL_TAG_END,"@endtbl@");
    content = content.replaceAll(TD_TAG,"@td@");
    content = content.replaceAll(TD_TAG_END,"@entd@");

    if (content.startsWith("@br@")) {
      content = content.substring(4);
    }

    if (content.endsWith("@br@")) {
      content = content.substring(0, content.length() - 4);
    }

    content = content.replaceAll(MULTI_BR_TAG, "<br/>");
    //Fomat for table
    content = content.replaceAll("@tbl@","<table>");
    content = content.replaceAll("@endtbl@","</table>");
    content = content.replaceAll("@td@","<td>");
    content = content.replaceAll("@entd@","</td>");
    content = content.trim();

    return content;
  }
  
  public String parseContent(String str,DBObject obj) throws Exception {

    str = StringEscapeUtils.unescapeHtml(str);
    // download all images of the content
    Pattern p = Pattern.compile(IMG_TAG, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    Matcher m = p.matcher(str);

    StringBuffer sbuf = new StringBuffer();

    int iCount = 0;
    String alt = "";
    if (obj.get("message_title") != null) {
      // Escaping "<" and ">" also keeps the later "<.*?>" strip from cutting into the alt text.
      alt = (String) obj.get("message_title");
      // the title goes into an attribute: its markup characters are escaped
      alt = alt.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
    String domain = parseDomain((String) obj.get("link"));
    while (m.find()) {
      // iCount rises before the skip checks, so skipped images leave gaps in the numbering: if the
      // second image is base64, the third is named with 3.
      iCount++;
      String relURL = m.group(1);
      relURL = relURL.replace("\"", "");
      // For one site, a thumbnail-script URL is unwrapped, keeping the text after the prefix up to
      // three characters past the last dot. Prefix plus "a/b.jpg&w=9" gives "a/b.jpg".
      if (siteName.equals("autodaily") && relURL.startsWith("/timthumb.php?src=")) {
        relURL = relURL.substring("/timthumb.php?src=".length(), relURL.lastIndexOf(".") + 4);
      }
  	  
      if (relURL.contains(";base64"))
  	  {
  		  continue;
  	  }
      
      // For one site, a fixed share-button image is dropped.
      if (siteName.equals("lamdohandmade") && relURL.contains("pinit_fg_en_rect_gray_28.png")) {
        continue;
      }
      
      String imageName = CommonStringutils.getImageNameFromUrl((String) obj.get("message_title"), relURL, iCount);
      String currentDir = getCurrentDir(obj, imageName, IMAGE_BASE_DIR);
      
      Item item = new Item();
      item.append("site", siteName);
      item.append("status", "running");
      item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);
      item.append("folder", currentDir);
      item.append("imageName", imageName);
      item.append("src", this.getFulUrl(relURL, domain));
      
      crawlerDataAccess.getImageCollection(collection_type).insert(item);
      
      // The image becomes an @img ... @endimg token with no "<", so the tag strip keeps it until
      // it is restored as <img .../>. Its src is the local path, not the remote one.
      String imageTag = "@img alt=\"" + alt + "\" src=\"" + currentDir + imageName + "\" @endimg";
      // quoteReplacement stops "$" or "\" in the path or title from being read as group
      // references.
      m.appendReplacement(sbuf, Matcher.quoteReplacement("\r\n " + imageTag + " \r\n"));
    }
    // appendTail copies the text after the last match. The tags of skipped images stay in the
    // buffer until the generic strip deletes them.
    m.appendTail(sbuf);

    String content = sbuf.toString();
    // Order matters: wanted tags become markers first, then scripts and table parts are dropped,
    // and only after that does the "<.*?>" pass remove every remaining tag.
    content = content.replaceAll(NEW_LINE_TAG, "@br@");
    content = content.replaceAll(SCRIP_TAG, "");
    content = content.replaceAll(ESCAPSE_TAGS, "");
    content = content.replaceAll(INDIVIDUAL_TAG, "");
    content = content.replaceAll(STRONG_TAG, "@strong@");
    content = content.replaceAll(STRONG_TAG_END, "@endstrong@");
    content = content.replaceAll(BOLD_TAG, "@b@");
    content = content.replaceAll(BOLD_TAG_END, "@endb@");
    content = content.replaceAll(UL_TAG, "@ul@");
    content = content.replaceAll(UL_TAG_END, "@endul@");
    content = content.replaceAll(LI_TAG, "@li@");
    content = content.replaceAll(LI_TAG_END, "@endli@");    
    content = content.replaceAll(U_TAG, "@u@");
    content = content.replaceAll(U_TAG_END, "@endu@");
    content = content.replaceAll(I_TAG, "@i@");
    content = content.replaceAll(I_TAG_END, "@endi@");
    content = content.replaceAll(P_TAG, "@p@");
    content = content.replaceAll(P_TAG_END, "@endp@");
    
    if (content.startsWith("@br@")) {
        content = content.substring(4);
    }

    if (content.endsWith("@br@")) {
        content = content.substring(0, content.length() - 4);
    }
    
    // Every tag not turned into a marker is deleted here, attributes included, leaving only its
    // inner text.
    content = content.replaceAll("(?ism)<.*?>", "");

    // The image markers are restored first. The markers do not overlap, so "@i@" cannot match
    // inside "@img", nor "@u@" inside "@ul@".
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
    content = content.replaceAll("@endul@", "</ul>");
    content = content.replaceAll("@li@", "<li>");
    content = content.replaceAll("@endli@", "</li>");
    content = content.replaceAll("&apos;","'");
    content = content.replaceAll(NON_CONTENT_TAG, "");
    
    //Remove special code for lamdohandmade
    if (siteName.equals("lamdohandmade"))
      content = content.replace("EmailPrint", "");
    
    // For another site, a fixed phrase is removed word for word.
    if (siteName.equals("meonuoicon"))
      content = content.replace("Cùng nuôi dạy con. Cùng LIKE page nhé", "");
    
    content = content.trim();

    return content;
  }
  
  /**
   * Runs the same pipeline as parseContent, with three differences: an image equal to the
   * previously accepted one is skipped, names use no title and the alt comes from the file name,
   * and h2 to h4 headings survive. The record of the first matched image is flagged as the
   * thumbnail.
   */
  public String parseCaythuocdangian(String str,DBObject obj) throws Exception {

	    str = StringEscapeUtils.unescapeHtml(str);
	    // download all images of the content
	    Pattern p = Pattern.compile(IMG_TAG, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	    Matcher m = p.matcher(str);

	    StringBuffer sbuf = new StringBuffer();
	    int iCount = 0;
	   
	    String domain = parseDomain((String) obj.get("link"));
	    String url = "";
	    while (m.find()) {
	      iCount++;
	      String relURL = m.group(1);
	      relURL = relURL.replace("\"", "");
	      if (siteName.equals("autodaily") && relURL.startsWith("/timthumb.php?src=")) {
	        relURL = relURL.substring("/timthumb.php?src=".length(), relURL.lastIndexOf(".") + 4);
	      }
	  	  
	      if (relURL.contains(";base64"))
	  	  {
	  		  continue;
	  	  }
	      
	      if (siteName.equals("lamdohandmade") && relURL.contains("pinit_fg_en_rect_gray_28.png")) {
	        continue;
	      }
	      
	      //Skip an image repeating the previous one
	      if(url.equals(relURL)){
	        continue;
	      }
	      // url only advances on accepted images, so only back-to-back repeats are dropped; an
	      // image seen earlier with another in between is queued again.
	      url = relURL;
	      
	      // An empty title is passed, so names depend only on the URL and the running count.
	      String imageName = CommonStringutils.getImageNameFromUrl("", relURL, iCount);
	      String currentDir = getCurrentDir(obj, imageName, IMAGE_BASE_DIR);
	      String alt = "";
	      
	      // The alt is the file name between the last "/" and the last ".", with "-" and "_" made
	      // spaces: "a/green-tea_leaf.jpg" gives "green tea leaf". A URL whose last dot comes
	      // before its last slash, or that has no dot, makes substring throw.
	      int pos1 = relURL.lastIndexOf("/");
	      int pos2 = relURL.lastIndexOf(".");
	      alt = relURL.substring(pos1+1, pos2);
	      alt = alt.replaceAll("-", " ");
	      alt = alt.replaceAll("_", " ");
	      
	      Item item = new Item();
	      item.append("site", siteName);
	      item.append("status", "running");
	      // iCount is 1 only on the first match, so if that image is skipped, no record gets the
	      // flag.
	      if(iCount == 1)
	        item.append("thumnail", "yes");
	      item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);
	      item.append("folder", currentDir.toString());
	      item.append("product", new ObjectId(obj.get("itemid").toString()));
	      item.append("imageName", imageName);
	      item.append("src", this.getFulUrl(relURL, domain));
	      
	      crawlerDataAccess.getImageCollection(collection_type).insert(item);
	      
	      String imageTag = "@img alt=\"" + alt + "\" src=\"" + currentDir + imageName + "\" @endimg";
	      m.appendReplacement(sbuf, Matcher.quoteReplacement("\r\n " + imageTag + " \r\n"));
	    }
	    m.appendTail(sbuf);

	    String content = sbuf.toString();
	    content = content.replaceAll(NEW_LINE_TAG, "@br@");
	    content = content.replaceAll(SCRIP_TAG, "");
	    content = content.replaceAll(ESCAPSE_TAGS, "");
	    content = content.replaceAll(INDIVIDUAL_TAG, "");
	    content = content.replaceAll(STRONG_TAG, "@strong@");
	    content = content.replaceAll(STRONG_TAG_END, "@endstrong@");
	    content = content.replaceAll(BOLD_TAG, "@b@");
	    content = content.replaceAll(BOLD_TAG_END, "@endb@");
	    content = content.replaceAll(UL_TAG, "@ul@");
	    // Headings are kept only in this parser; parseContent strips them down to text.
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
	    
	    if (content.startsWith("@br@")) {
	        content = content.substring(4);
	    }

	    if (content.endsWith("@br@")) {
	        content = content.substring(0, content.length() - 4);
	    }
	    
	    content = content.replaceAll("(?ism)<.*?>", "");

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
	    content = content.replaceAll("&apos;","'");
	    content = content.replaceAll(NON_CONTENT_TAG, "");
	    
	    content = content.trim();

	    return content;
	  }

  public String parseDomain(String link) throws MalformedURLException {
    URL url = new URL(link);
    return new URL(url.getProtocol(), url.getHost(), url.getPort(), "").toString();
  }

  /**
   * Resolves a link against a domain from parseDomain. A null or empty domain, or a link with
   * "://", is returned as is; "/a.jpg" is appended directly, and anything else gets a "/" in
   * between, so "img/a.jpg" becomes domain/img/a.jpg. "../" segments are not resolved.
   */
  public String getFulUrl(String link, String domain) {
    if (domain == null || domain.length() == 0) {
      return link;
    }
    if (link.contains("://")) {
      return link;
    }
    // a protocol-relative link takes the page's protocol
    if (link.startsWith("//")) {
      // The scheme is everything up to and including the first ":", e.g. "https:" for an https
      // domain.
      return domain.substring(0, domain.indexOf(":") + 1) + link;
    }
    if (link.startsWith("/")) {
      return domain + link;
    }

    return domain + "/" + link;
  }

  private boolean isValidJson(String xmlFromNode) {
    return true;
  }

  /**
   * Inserts one merchant record, copying the merchant's fields and flattening the first element of
   * its nested Products array under "product_" plus the lowercased key, so "Price" becomes
   * "product_price". An empty nested array makes getJSONObject(0) fail, and the error reaches the
   * caller of extractMerchants.
   */
  private void parsertMerchant(JSONObject jsonObj, DBObject obj) throws XPathExpressionException, Exception {
    Item item = new Item();                  
    item.append("site", siteName);                  
    item.append("status", "running");  
    item.append("product", new ObjectId(obj.get("itemid").toString()));    
    item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);      
    // Every value is read with getString, so the records hold strings.
    item.append("merchantid", jsonObj.getString("MerchantId"));      
    item.append("domain", jsonObj.getString("MerchantDomain"));      
    item.append("link", jsonObj.getString("MerchantStore"));      
    item.append("vote", jsonObj.getString("AvgVote"));      
    item.append("istrusted", jsonObj.getString("IsTrusted"));      

    JSONArray jsonArrayProduct = jsonObj.getJSONArray("Products");
    JSONObject jSONProduct = jsonArrayProduct.getJSONObject(0);

    for (Enumeration e = jSONProduct.keys(); e.hasMoreElements();) {

      String key = (String) e.nextElement();
      item.append("product_" + key.toLowerCase(), jSONProduct.getString(key));
    }  

    crawlerDataAccess.getMerchantCollection(collection_type).insert(item);
  }

  /**
   * Copies every key except Districts into a province record and writes RegionId onto dbitem as
   * provinid. The districts read that field, so the key loop must run before the district loop;
   * the province itself is inserted after all its districts.
   */
  private void parsertProvins(JSONObject jsonItem, DBObject dbitem) throws JSONException {
    Item item = new Item();                  
    item.append("site", siteName);                  
    item.append("status", "running");                    
    item.append("product", new ObjectId(dbitem.get("itemid").toString()));   
    item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);   

    for (Enumeration e = jsonItem.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if (key.equals("Districts")) {
        continue;
      }
      if (key.equals("RegionId")) {
        // jsonItem.get keeps the original value type on dbitem, while the record gets the
        // getString form. If a province has no RegionId, its districts get whatever provinid
        // dbitem already held.
        dbitem.put("provinid", jsonItem.get(key));
      }
      item.append(key.toLowerCase(), jsonItem.getString(key));
    }


    JSONArray jsonArrayDistricts = jsonItem.getJSONArray("Districts");
    for (int i = 0; i < jsonArrayDistricts.length(); i++) {
      this.parsertDistricts(jsonArrayDistricts.getJSONObject(i), dbitem);
    }

    crawlerDataAccess.getProvinsCollection(collection_type).insert(item);
  }

  /**
   * Writes one district record with every key lowercased, plus the provinid that parsertProvins
   * set on dbitem just before.
   */
  private void parsertDistricts(JSONObject jsonObj, DBObject dbitem) throws JSONException {
    Item item = new Item();                  
    item.append("site", siteName);                  
    item.append("status", "running");                    
    item.append("provinid", dbitem.get("provinid"));      
    item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);       
    for (Enumeration e = jsonObj.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      item.append(key.toLowerCase(), jsonObj.getString(key));
    }

    crawlerDataAccess.getDistrictsCollection(collection_type).insert(item);
  }
}
