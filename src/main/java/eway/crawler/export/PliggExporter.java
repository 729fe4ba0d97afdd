/*
 * Writes categories and links into a MySQL Pligg site database through stored procedures and
 * records the new ids back in MongoDB. exportCate2Mysql creates a parent category and its child,
 * then saves both ids on the category record. exportPost2Mysql goes ahead only once the post's
 * category record is exported, because the link is filed under that record's subcatid. Both choose
 * the connection by the record's "pliggsite" field.
 */
package eway.crawler.export;

import DB.DBUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import eway.crawler.core.CommonStringutils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class PliggExporter extends BaseItemExporter{
    /**
     * MongoDB field holding the MySQL id of the child category; exportCate2Mysql writes it and
     * exportPost2Mysql reads it.
     */
    private static final String SUB_CATE_ID = "subcatid";


    @Override
    protected void exportCate2Mysql(DBObject category) throws Exception {
        Connection conn=null;
        try {
            conn = dBPool.getConnection((String)category.get("pliggsite"));
                    String parentName = (String)category.get("parentname");
                    String slug = CommonStringutils.formatSlug(parentName);                   
                    // The parent is inserted with parent id 0, and the id the procedure returns
                    // becomes the child's parent in the next call.
                    int cateid =insertCate(conn, parentName, slug, 0);
                    BasicDBObject updateObj = new BasicDBObject("time",System.currentTimeMillis()).
                            append("status", EXPORTED).
                            append("parentid", cateid);
                    String cateName = (String)category.get("catename");
                    slug = CommonStringutils.formatSlug(cateName);
                    cateid =insertCate(conn, cateName, slug, cateid);
                    System.out.println("Export cate: "+slug);
                    updateObj.append(SUB_CATE_ID, cateid);
                    // Upsert and multi are false, so only this category record is updated.
                    clCrawlerDataAccess.getCategoryCollection(collection_type).update(
                        new BasicDBObject("_id",category.get("_id")), 
                        new BasicDBObject("$set",updateObj), false, false);

        } finally {
            DBUtil.closeObject(conn);
        }
    }

    @Override
    protected void exportPost2Mysql(DBObject obj) throws Exception {
            // The post's "category" holds the _id of a category record; requiring status exported
            // ensures subcatid has been set.
            DBObject query= new BasicDBObject("_id",obj.get("category")).append("status", EXPORTED);
            DBCursor find = clCrawlerDataAccess.getCategoryCollection(collection_type).find(query);
            // When the category is not yet exported the post goes back to "done", to be retried.
            if(find.hasNext()){
                Connection conn=null;
                try {
                    conn = dBPool.getConnection((String)obj.get("pliggsite"));
                    DBObject category = find.next();
                    String title= (String)obj.get("message_title");
                    // A null title throws here and the catch marks the post "error"; an empty
                    // title returns before any insert or status change.
                    if(title.equals("")) return;
                    String thumb = (String) obj.get("message_thumnail");
                    if(thumb==null) thumb="";
                    System.out.println("Insert Link: "+title);
                    // subcatid is read through Number, so it works whether MongoDB holds it as an
                    // int or a long.
                    int postid =insertLink(conn, ((Number)category.get(SUB_CATE_ID)).intValue(), (String)obj.get("link"), title, 
                    (String)obj.get("message_intro"), (String)obj.get("message_tag"), thumb);
                    BasicDBObject updateObj = new BasicDBObject("time",System.currentTimeMillis()).
                     append("status", EXPORTED).
                    append("postid", postid);
                    clCrawlerDataAccess.getItemCollection(collection_type).update(
                        new BasicDBObject("_id",obj.get("_id")), 
                        new BasicDBObject("$set",updateObj), false, false);
                } catch(Exception e){
                   BasicDBObject updateObj = new BasicDBObject("time",System.currentTimeMillis()).
                     append("status", "error").append("message", e.getMessage());
                    clCrawlerDataAccess.getItemCollection(collection_type).update(
                        new BasicDBObject("_id",obj.get("_id")), 
                        new BasicDBObject("$set",updateObj), false, false);
                  e.printStackTrace();
                } 
                finally {
                    DBUtil.closeObject(conn);
                }
            } else {
                retryLater(obj);
            }
        
    }

    private int insertCate(Connection conn, String cateName, String slug,int parent) throws SQLException {
        CallableStatement  cs=null;
        int result=0;
        try {
                String sSql = "{call insertCategory(?,?,?,?)}";
                
                cs = conn.prepareCall(sSql);
                cs.setString(1, cateName);
                cs.setString(2, slug);
                cs.setInt(3, parent);
                // The procedure returns the category id in the fourth parameter; getInt gives 0 if
                // that comes back as SQL NULL.
                cs.registerOutParameter(4, Types.INTEGER);
                cs.execute(); 
                result=cs.getInt(4);
        } finally {
            DBUtil.closeObject(cs);
        }
        return result;
    }

    private int insertLink(Connection conn, int cate, String link, String title, String intro, String tags, String thumb) throws SQLException {
        CallableStatement  cs=null;
         int result=0;
        try {
                String sSql = "{call insertLink(?,?,?,?,?,?,?,?,?)}";
                
                cs = conn.prepareCall(sSql);
                cs.setInt(1, cate);
                cs.setString(2, link);
                // Parameter 3 gets the link's last path segment and parameter 5 a slug of the
                // title; the new link id comes back in parameter 9.
                cs.setString(3, getUrlSlug(link));
                cs.setString(4, title);
                cs.setString(5, CommonStringutils.formatSlug(title));
                cs.setString(6, intro);
                cs.setString(7, tags);
                cs.setString(8, thumb);
                cs.registerOutParameter(9, Types.INTEGER);
                cs.execute(); 
                result=cs.getInt(9);
        } finally {
            DBUtil.closeObject(cs);
        }
        return result;

    }

    /**
     * The link's last path segment, e.g. "bai-viet.html" of ".../xa-hoi/bai-viet.html" and
     * "bai-viet" of ".../bai-viet/".
     */
    private String getUrlSlug(String link){
        String url_title ="";
        // Only one trailing slash is removed; a link without a slash has lastIndexOf -1 and is
        // returned whole, so "abc" stays "abc".
        if (link.endsWith("/")) {
            link = link.substring(0, link.length() - 1);
        }
        int index =link.lastIndexOf("/");
        url_title=link.substring(index + 1);
        return url_title;
    } 

}
