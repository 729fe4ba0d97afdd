/*
 * Publishes one crawled product from the Mongo item collection to a site's database through stored
 * procedures, but only when its category document is already marked "exported". exportPost2Mysql
 * builds a slug from the product link, queues a front-image job in the image collection, then
 * calls insertProduct. Only for a new post does it add the thumbnail and metadata through
 * insertPostMeta (insertImage, then insertMetadata) and the gallery through insertPostGallery. The
 * mutable obj is shared along this path: its thumnail field is rewritten to the local folder path
 * before insertPostMeta reads it, and insertPostGallery writes gallery or message back into it.
 * Each item that gets past the category check ends with a $set on its status.
 */
package eway.crawler.export.site;

import DB.DBUtil;
import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import eway.crawler.core.CommonStringutils;
import eway.crawler.export.WordPressExpoter;
import eway.crawler.model.Item;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.bson.types.ObjectId;

/**
 * Export data from mongodb to wordpress
 */
public class teeshope extends WordPressExpoter {
    
    /**
     * Key of obj holding the thumbnail; it is overwritten with the local folder plus image name
     * before the post meta is inserted.
     */
    private static final String THUMNAIL = "thumnail";
    
    /**
     * Key of obj set to "yes" by insertPostGallery once a gallery image is linked; its value is
     * copied into the item update.
     */
    private static final String GALLERY = "gallery";

    /**
     * Exceptions raised after the category is found are caught and written to the item as status
     * "error" with their message instead of propagating.
     */
    @Override
    protected void exportPost2Mysql(DBObject obj) throws Exception {
        // An item is exported only when its category document is already marked "exported";
        // otherwise it goes back to "done", to be retried later.
        DBObject query = new BasicDBObject("_id", obj.get("category"))
                .append("status", "exported");
        DBCursor find = clCrawlerDataAccess.getCategoryCollection(collection_type).find(query);
        if(find.hasNext()){
            Connection conn = null;
            try {
                conn = dBPool.getConnection((String) obj.get("site"));
                //export category to term;
                DBObject category = find.next();
                System.out.println("subCateId: "+category.get("subcatetermtaxonomyid"));
                String title = (String) obj.get("message_title");
                String slug = (String) obj.get("link");
                
                // The slug is the last path segment of the link, cut before "p.html" or else
                // before ".html": a link ending "/shirt-12p.html" gives "/shirt-12", which then
                // goes through formatSlug. With neither suffix, everything from the last "/" is
                // kept.
                int indextP = slug.indexOf("p.html");
                if( indextP < 0 ){
                    indextP = slug.indexOf(".html");
                }
                if(indextP < 0){
                    slug = slug.substring(slug.lastIndexOf("/"));
                }
                else{
                    slug = slug.substring(slug.lastIndexOf("/"), indextP);
                }
                
                slug = CommonStringutils.formatSlug(slug);
                
                String guid = properties.getProperty(((String) obj.get("site"))+".guid");
                System.out.println("Slug: " + slug);
                //post's content
                PostInsert post = new PostInsert();
                String content = (String) obj.get("message_content");
                String expert = (String) obj.get("message_intro");
                if(expert == null){
                    expert = "";
                }
                
                BasicDBObject updateObj;
                String thumnail = (String) obj.get("thumnail");
                    
                BasicDBObject imageQuery = new BasicDBObject("product", obj.get("_id"));
                DBCursor imgFind = clCrawlerDataAccess.getImageCollection(collection_type).find(imageQuery);
                // The export goes ahead only with a thumbnail and at least one image document
                // already linked to this item's _id; otherwise the item is marked "failt" and no
                // post is created.
                if(thumnail != null && imgFind.hasNext()){
                    String extention = CommonStringutils.getExtentionFile(thumnail);
                    
                    // Keeps the text from just after the "=" of the first "=http" up to the last
                    // dot, then appends the extension from getExtentionFile: "x?u=http:/h/a.jpg"
                    // becomes "http:/h/a" plus that extension. If "=http" is absent, indexOf gives
                    // -1 and the cut starts at 0.
                    thumnail = thumnail.substring(thumnail.indexOf("=http") + 1 ,thumnail.lastIndexOf("."));
                    thumnail = thumnail +  extention;
                    
                    //Tao title cho front image 
                    String imagetitle = (String) obj.get("link");
                    // Same cut as the slug, but starting after the "/": "/shirt-12p.html" gives
                    // "shirt-12", so the front title becomes "shirt-12-front".
                    int indext = imagetitle.indexOf("p.html");
                    if( indext < 0 ){
                        indext = imagetitle.indexOf(".html");
                    }
                    if(indext < 0){
                        imagetitle = imagetitle.substring(imagetitle.lastIndexOf("/")+1);
                    }
                    else{
                        imagetitle = imagetitle.substring(imagetitle.lastIndexOf("/")+1, indext);
                    }
                    imagetitle = imagetitle + "-front";
                    String imageName = CommonStringutils.getImageNameTeeshope(imagetitle, thumnail);//Lay title kem Extention file
                    String currentDir = this.getCurrentDir(category, imageName, "");
                    Item item = new Item();
                    item.append("site", obj.get("site"));
                    item.append("status", "running");
                    // itemid must hold a valid ObjectId hex string; a missing or malformed value
                    // throws here, and the catch marks the item "error".
                    item.append("product", new ObjectId(obj.get("itemid").toString()));
                    // The job's time is set 300000 ms (5*60*1000) before now.
                    item.append("time", System.currentTimeMillis() - 5*60*1000);
                    item.append("folder", currentDir);
                    item.append("imageName", imageName);
                    item.append("src", thumnail);
                    
                    // The queued job has status "running" and targets folder + imageName; the same
                    // path is then stored on obj, so insertImage records it as the thumbnail
                    // source.
                    clCrawlerDataAccess.getImageCollection(collection_type).insert(item);// Them vao collection image de convert
                    obj.put(THUMNAIL, currentDir+imageName);
                    // Fills post.posid and post.isexist from the procedure's output parameters.
                    // subcatetermtaxonomyid must be numeric on the category document, or the cast
                    // throws into the catch.
                    this.insertProduct(conn, content, expert, title, slug, guid, ((Number)category.get("subcatetermtaxonomyid")).intValue(), post);//get post id
                    // An existing post keeps its current meta and gallery; only its id is
                    // recorded, with status "EXIST".
                    if(!post.isexist){
                        //post's thumnail
                        this.insertPostMeta(conn, obj, post.posid);
                        //post's gallery
                        this.insertPostGallery(conn, obj, post.posid);
                        
                        updateObj = new BasicDBObject("time", System.currentTimeMillis())
                                .append("status", "exported")
                                .append("postid", post.posid)
                                .append("gallery", obj.get("gallery")); 
                        
                    }
                    else{
                        updateObj = new BasicDBObject("time", System.currentTimeMillis())
                        .append("status", "EXIST")
                        .append("postid", post.posid);
                    }
                }else{
                    updateObj = new BasicDBObject("time", System.currentTimeMillis())
                    .append("status", "failt")
                    .append("message", "NOTHUMNAIL, NO GALLERY");
                } 
                
                // The two false flags mean no upsert and a single matching document.
                clCrawlerDataAccess.getItemCollection(collection_type).update(
                    new BasicDBObject("_id", obj.get("_id")),
                    new BasicDBObject("$set", updateObj),//update status to avoid duplicate;
                    false, false
                );

                // Runs on every path that did not throw, including "failt", appending the post id
                // and a comma to the exported-posts log.
                this.writeToFile(POST_EXPORTED_LOG, post.posid+",", true);//write exported product to file
                
            } catch (Exception ex) {
                
                BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis())
                    .append("status", "error")
                    .append("message", ex.getMessage());
                
                clCrawlerDataAccess.getItemCollection(collection_type).update(
                    new BasicDBObject("_id", obj.get("_id")),
                    new BasicDBObject("$set", updateObj),//update status to avoid duplicate;
                    false, false
                );
                
                Util.logger.printStackTrace(ex);
            } finally {
                DBUtil.closeObject(conn);
            }
            
        } else {
            retryLater(obj);
        }
    }

    /**
     * Builds "<formatted catename>/<first char of fileName>/" under baseDir, adding a separating
     * "/" only when baseDir is non-empty. With baseDir "", fileName "shirt-12-front.jpg" and a
     * catename that formats to "t-shirts", the result is "t-shirts/s/". An empty fileName throws
     * StringIndexOutOfBoundsException at substring(0, 1).
     */
    private String getCurrentDir(DBObject category, String fileName, String baseDir) throws Exception {
        StringBuilder currentDir = new StringBuilder(baseDir);
        String cateName = (String)category.get("catename");
        cateName = CommonStringutils.formatSlug(cateName);
        currentDir.append(baseDir.equals("") ? "" : "/" )
                .append(cateName)
                .append("/")
                .append(fileName.substring(0, 1))
                .append("/");
        return currentDir.toString();
    }
    
    /**
     * Calls the insertProduct procedure with six inputs and reads two outputs: parameter 7 is the
     * post id and parameter 8 says whether the post already existed. Both are stored on post for
     * the caller.
     */
    private void insertProduct(Connection conn, String content, String expert,
            String title, String slug, String guid, int subcatetermtaxonomy, PostInsert post) throws SQLException {
        CallableStatement cs = null;
        try {
            String sSql = "{call insertProduct(?,?,?,?,?,?,?,?)}";
            cs = conn.prepareCall(sSql);
            cs.setString(1, content);
            cs.setString(2, expert);
            cs.setString(3, title);
            cs.setString(4, slug);
            cs.setString(5, guid);
            cs.setInt(6, subcatetermtaxonomy);
            cs.registerOutParameter(7, java.sql.Types.INTEGER);
            cs.registerOutParameter(8, java.sql.Types.BOOLEAN);
            cs.execute();
            post.posid = cs.getInt(7);
            post.isexist = cs.getBoolean(8);
        } finally {
            DBUtil.closeObject(cs);
        }     
    }
    
    private void insertPostMeta(Connection conn, DBObject obj, int postid) throws Exception {
        // A zero thumId, which comes from a missing source, is passed unchanged to insertMetadata.
        int thumId = this.insertImage(conn, (String)obj.get("thumnail"), (String)obj.get("site"), postid);
        this.insertMetadata(conn, obj, postid, thumId);
    }
    
    /**
     * Returns 0 without touching the database when src is null or empty; otherwise it returns the
     * procedure's sixth (output) parameter as the new image id. The title is getImageTitle's
     * result with hyphens turned into spaces, and the guid is the site's guidimg property followed
     * by src.
     */
    private int insertImage(Connection conn,
            String src, String site, int postid) throws Exception {
        CallableStatement cs = null;
        int thumId = 0;
        try {
            
            if(src==null||src.equals("")){
                System.out.println("Khong thay anh: -> " + postid);
                return thumId;
            }
            
            String guidimg = properties.getProperty(site+".guidimg");
            String title = this.getImageTitle(src);
            title = title.replaceAll("-", " ");
            String slug = CommonStringutils.formatSlug(title);
            String sSql = "{call insertImage(?,?,?,?,?,?)}";
            cs = conn.prepareCall(sSql);
            cs.setString(1, title);
            cs.setString(2, src);
            cs.setString(3, slug);
            cs.setString(4, guidimg+src);
            cs.setInt(5, postid);
            cs.registerOutParameter(6, java.sql.Types.INTEGER);
            cs.execute();
            thumId = cs.getInt(6);
        } finally {
            DBUtil.closeObject(cs);
        }
        return thumId;
    }
    
    private void insertMetadata(Connection conn, 
            DBObject obj, int postid, int thumId) throws SQLException {
        CallableStatement cs = null;
        try {
            String productLink = (String) obj.get("link");
            String regular_price = (String) obj.get("message_regularprice");
            String sale_price = (String) obj.get("message_saleprice");

            String sku = (String) obj.get("message_sku");
            if(sku == null){
                sku = "";
            }
            // Keeps only digits and hyphens, so "SKU 12-34A" becomes "12-34"; a missing SKU
            // becomes "".
            sku = sku.replaceAll("[^0-9-]", "");
                
            // A missing link or price is sent as an empty string rather than null.
            if(productLink == null){
                productLink = "";
            }
            if(regular_price == null){
                regular_price = "";
            }
            if(sale_price == null){
                sale_price = "";
            }
            
            String sSql = "{call insertMetadata(?,?,?,?,?,?)}";
            cs = conn.prepareCall(sSql);
            cs.setInt(1, postid);
            cs.setInt(2, thumId);
            cs.setString(3, productLink);
            cs.setString(4, regular_price);
            cs.setString(5, sale_price);
            cs.setString(6, sku);
            cs.execute();
        } finally {
            DBUtil.closeObject(cs);
        }
    }
    
    /**
     * Exceptions are caught and their message is stored on obj under "message", so a failed
     * gallery never aborts the post already inserted. The image comes from message_image and is
     * linked through insertGallery only when insertImage returned a positive id.
     */
    private void insertPostGallery(Connection conn, DBObject obj, int posid) {
        CallableStatement cs = null;
        try {
            int imgId = this.insertImage(conn, 
                    (String)obj.get("message_image"), (String)obj.get("site"), posid);
            if(imgId>0){
                String sSql = "{call insertGallery(?, ?)}";
                cs = conn.prepareCall(sSql);
                cs.setInt(1, posid);
                cs.setInt(2, imgId);
                cs.execute();
                obj.put(GALLERY, "yes");
            }
        }
        catch (Exception ex) {
            obj.put("message", ex.getMessage());
        } finally {
            DBUtil.closeObject(cs);
        }
    }
    
}
