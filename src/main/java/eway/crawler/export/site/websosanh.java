/*
 * Copies crawled categories and products from the Mongo collections into the MySQL gia_* tables.
 * exportCate2Mysql creates or reuses gia_category rows for a category and its optional
 * subcategory, stores their ids on the category document and marks it "exported". exportPost2Mysql
 * runs only for items whose category document has that status: it reads subcateid, rejects slugs
 * already present in gia_product, then inserts the product, its media and its merchant prices in
 * one transaction. Merchant carries the fields of one exported merchant document from
 * getListMerchant to insertProductPrice. Each item that reaches the export ends with status
 * "exported" or "error".
 */
package eway.crawler.export.site;

import DB.DBUtil;
import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import eway.crawler.core.CommonStringutils;
import eway.crawler.export.BaseItemExporter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Export data from mongodb to mysql
 */
public class websosanh extends BaseItemExporter {
    
    /**
     * Category-document key holding the top-level gia_category id.
     */
    private static final String CATE_ID = "cateid";
    
    /**
     * Category-document key that exportPost2Mysql reads back as the category of products.
     */
    private static final String SUB_CATE_ID = "subcateid";

    /**
     * Unlike exportPost2Mysql this method has no catch: an exception propagates, and the category
     * document keeps its previous status.
     */
    @Override
    protected void exportCate2Mysql(DBObject obj) throws Exception {
        Connection conn = null;
        try {
            conn = dBPool.getConnection((String) obj.get("site"));
           
            String parentName = (String) obj.get("catename");
            String slug = CommonStringutils.formatSlug(parentName);
            // The top-level category gets parent id 0; if its slug already exists, the existing id
            // is reused.
            int[] info = export2Term(conn, parentName, slug, 0);
            
            BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis())
                .append("status", "exported")
                .append(CATE_ID, info[0]);
            //export subcategory to term;
            String cateName = (String) obj.get("subcatename");
            if(cateName != null){
                slug = CommonStringutils.formatSlug(cateName);
                // The subcategory's parent is the category id just found or created, so with
                // category id 12 a new subcategory row gets parentid 12.
                info = export2Term(conn, cateName, slug, info[0]);
            }
            // Products read "subcateid": the subcategory's id, or the category's when it has none.
            updateObj.append(SUB_CATE_ID, info[0]);
            clCrawlerDataAccess.getCategoryCollection(collection_type).update(
                new BasicDBObject("_id", obj.get("_id")),
                new BasicDBObject("$set", updateObj),//update status to avoid duplicate;
                false, false
            );
        } finally {
            DBUtil.closeObject(conn);
        }
    }
    
    @Override
    protected void exportPost2Mysql(DBObject obj) throws Exception {
        DBObject query = new BasicDBObject("_id", obj.get("category"))
                .append("status", "exported");
        DBCursor find = clCrawlerDataAccess.getCategoryCollection(collection_type).find(query);
        if(find.hasNext()){
            Connection conn = null;
            try {
                conn = dBPool.getConnection((String) obj.get("site"));
                //export category to term;
                DBObject category = find.next();
                //get sub category id
                int cateID = Integer.parseInt(String.valueOf(category.get("subcateid")));
                
                String title = (String) obj.get("message_title");
                String slug = CommonStringutils.formatSlug(title);
                //export column of product
                //check product
                this.checkProduct(conn, slug);// notify has exist
                
                // gia_product, its media and its prices are committed together: if the media or
                // price insert fails, the product is rolled back and the item marked "error".
                conn.setAutoCommit(false);
                // The generated key returned here becomes the product_id of every media and price
                // row.
                int productid = this.insertProduct(conn, title, slug, cateID, obj);
                //insert product gallery
                this.insertProductMedia(conn, obj, productid);
                //insert merchant to gia_product_price table
                this.insertProductPrice(conn, obj, productid);
                // The product, media and price rows become visible together only at this commit.
                conn.commit();
                System.out.println("Insert Post: \t"+ cateID + "\t"+productid);
                
                BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis())
                    .append("status", "exported")
                    .append("product_id", productid);
                clCrawlerDataAccess.getItemCollection(collection_type).update(
                    new BasicDBObject("_id", obj.get("_id")),
                    new BasicDBObject("$set", updateObj),//update status to avoid duplicate;
                    false, false
                );
                
            } catch (Exception ex) {
                // conn is null when getConnection itself failed, so there is nothing to roll back.
                if (conn != null) {
                    conn.rollback();
                }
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
     * Looks up a gia_category id by slug and inserts a row only when none exists. parentID is used
     * only for a new row; an existing slug keeps its own parent. If insertCategory gets no key
     * back, info[0] is -1.
     */
    protected int[] export2Term(Connection conn, 
            String cateName, String slug, int parentID) throws SQLException {
        int[] info = {0, 0};
        int cateid = this.getCateid(conn, slug);
        if(cateid == 0){//chua ton tai term nay
            info[0] = this.insertCategory(conn, cateName, slug, parentID);
            System.out.println("Insert cateid: "+info[0]
                    +"\t"+slug+"\t"+parentID);
        }
        else{
            info[0] = cateid;
        }
        return info;
    }
    
    /**
     * Get category id by slug
     * @param slug category's slug
     * @return category id or 0 if not found
     */
    public int getCateid(Connection conn, String slug) throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        // When several rows share the slug, the first row the database returns is used.
        String sql = "SELECT `id` FROM `gia_category` WHERE `slug` = ?";
        try {
            pstm = conn.prepareStatement(sql);
            pstm.setString(1, slug);
            rs = pstm.executeQuery();
            if(!rs.next()){// empty row set
                return 0;
            }
            return rs.getInt(1);
        } finally {
            DBUtil.closeObject(rs);
            DBUtil.closeObject(pstm);
        }
    }
    /**
     * Insert category into gia_category table
     * @param cateName category's name
     * @param slug category's slug
     * @return generated category id or -1 if no key was returned
     * @throws SQLException on database error
     */
    private int insertCategory(Connection conn, String cateName, 
            String slug, int parenid) throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        
        // Fixed values: status, type and disable are 0, created_by and updated_by are user 1, and
        // both timestamps are NOW(). name, title and description all get cateName, and keywords
        // gets its accent-stripped form.
        String sql = "INSERT gia_category(`name`, `parentid`, `title`, `keywords`, `description`,"
                + " `status`, `type`, `disable`, `slug`, `create_by`, `update_by`, `created_at`, `updated_at`)"
                + " VALUES(?, ?, ?, ?, ?, 0, 0, 0, ?, 1, 1, NOW(), NOW())";
        try {
            pstm = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            pstm.setString(1, cateName);
            pstm.setInt(2, parenid);
            pstm.setString(3, cateName);
            pstm.setString(4, CommonStringutils.stripAccents(cateName));
            pstm.setString(5, cateName);
            pstm.setString(6, slug);
            pstm.executeUpdate();
            rs = pstm.getGeneratedKeys();
            if(!rs.next()){// empty row set
                return -1;
            }
            return rs.getInt(1);
        } finally {
            DBUtil.closeObject(rs);
            DBUtil.closeObject(pstm);
        } 
    }
    
    private void checkProduct(Connection conn, String slug) throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        // Only checks existence; the caller gets an exception instead of a boolean.
        String sql = "SELECT 1 FROM `gia_product` WHERE `slug` = ?";
        try {
            pstm = conn.prepareStatement(sql);
            pstm.setString(1, slug);
            rs = pstm.executeQuery();
            if(rs.next()){// Product has already exist
                throw new SQLException("Product has already exist!");
            }
        } finally {
            DBUtil.closeObject(rs);
            DBUtil.closeObject(pstm);
        } 
    }
    
    private int insertProduct(Connection conn, String title, String slug, int cateID,
            DBObject obj) throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        try {
            // Fifteen placeholders: name, title and description all take the title, tag and
            // keywords are empty, status is 1, and brand, creator and updater are fixed at 1.
            String sql = "INSERT `gia_product` (`name`, `slug`, `image`,`tag`, `title`, "
                        +"`keywords`, `description`, `product_infor`, `status`, `type`, `disable`, "
                        + "`cate_id`, `brand_id`, `create_by`, `update_by`) VALUES(?,?,?,?,?,?,?,?,"
                        + "?,?,?,?,?,?,?)";
            pstm = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            pstm.setString(1, title);
            pstm.setString(2, slug);
            pstm.setString(3, String.valueOf(obj.get("imageurl")));
            pstm.setString(4, "");
            pstm.setString(5, title);
            pstm.setString(6, "");
            pstm.setString(7, title);
            pstm.setString(8, String.valueOf(obj.get("message_content")));
            pstm.setInt(9, 1);//status
            pstm.setInt(10, 0);//type
            pstm.setInt(11, 0);//disable
            pstm.setInt(12, cateID);//cate_id
            pstm.setInt(13, 1);//brand_id
            pstm.setInt(14, 1);//create_by
            pstm.setInt(15, 1);//update_by
            
            pstm.executeUpdate();
            rs = pstm.getGeneratedKeys();
            // No generated key is treated as a failed insert, which exportPost2Mysql rolls back.
            if(!rs.next()){// empty row set
                throw new SQLException("Cannot Insert Post!");
            }
            return rs.getInt(1);
        } catch (SQLIntegrityConstraintViolationException e) {
            checkProduct(conn, slug);// another listing of this slug was inserted at the same time
            throw e;
        } finally {
            DBUtil.closeObject(rs);
            DBUtil.closeObject(pstm);
        }          
    }
    
    /**
     * Runs in the caller's transaction, which commits or rolls back the media rows with the
     * product.
     */
    private void insertProductMedia(Connection conn, DBObject obj, int productid) throws SQLException {
        PreparedStatement pst = null;
        String sql = "INSERT `gia_media`(`filename`, `title`, `description`, `location`, `product_id`) VALUES(?,?,?,?,?)";
        try {
            pst = conn.prepareStatement(sql);
            // The image list is ";"-separated: "a.jpg;;b.jpg" splits into "a.jpg", "" and "b.jpg",
            // and the empty piece is skipped, giving two rows. A missing field gives "", so the
            // batch has no rows.
            String images = obj.get("message_images") == null ? "" : String.valueOf(obj.get("message_images"));
            String[] split = images.split(";");
            String title = String.valueOf(obj.get("message_title"));
            for (int i = 0; i < split.length; i++) {
                if(split[i].equals("")){
                    continue;
                }
                pst.setString(1, split[i]);
                pst.setString(2, title);
                pst.setString(3, title);
                pst.setString(4, "");
                pst.setInt(5, productid);
                pst.addBatch();
            }
            // All media rows go in one batch: they share the product id, use the title as both
            // title and description, and have an empty location.
            pst.executeBatch();
        } finally {
            DBUtil.closeObject(pst);
        }        
    }
    
    private void insertProductPrice(Connection conn, DBObject obj, int productid) throws Exception {
        List<Merchant> merchants = this.getListMerchant(obj);
        // A product with no exported merchant fails here, and the caller rolls back its product
        // row and media.
        if(merchants.isEmpty()){
            throw new Exception("Cannot find Merchant!");
        }
        
        PreparedStatement pstm = null;
        // user_id is fixed at 1, location_id at 0 and time_buy at NOW(); one row per merchant is
        // sent in a single batch.
        String sql = "INSERT `gia_product_price`(`user_id`, `store_id`,"
                + "`location_id`, `product_id`, `location_name`, `direct_link`, `price`, "
                + "`price_vat`, `currency`, `time_buy`) VALUES(1,?,0,?,?,?,?,?,?,NOW())";
        try {
            pstm = conn.prepareStatement(sql);
            
            for (Merchant merchant : merchants) {
                pstm.setInt(1, merchant.getStoreID());
                pstm.setInt(2, productid);
                pstm.setString(3, merchant.getLocationName());
                pstm.setString(4, merchant.getDirectLink());
                pstm.setInt(5, merchant.getPrice());
                pstm.setInt(6, merchant.getPriceVAT());
                // Always the Merchant default "đ", since getListMerchant never sets a currency.
                pstm.setString(7, merchant.getCurrency());//currency
                pstm.addBatch();
            }
            
            pstm.executeBatch();
        } finally {
            DBUtil.closeObject(pstm);
        } 
    }
    
    /**
     * Reads every merchant document of this product whose status is "exported". storeid,
     * product_price and product_pricevat must parse as ints: "150000" works, but "150.000" or a
     * missing value throws NumberFormatException. That exception reaches exportPost2Mysql's catch
     * after the product row was inserted, and it is rolled back there.
     */
    private List<Merchant> getListMerchant(DBObject obj){
        List<Merchant> merchants = new ArrayList<>();
        DBObject query = new BasicDBObject("product", obj.get("_id"))
                .append("status", "exported");
        DBCursor find = clCrawlerDataAccess.getMerchantCollection(collection_type).find(query);
        while(find.hasNext()){
            DBObject merchantObj = find.next();
            Merchant merchant = new Merchant();
            merchant.setStoreID(Integer.parseInt(String.valueOf(merchantObj.get("storeid"))));
            merchant.setPrice(Integer.parseInt(String.valueOf(merchantObj.get("product_price"))));
            merchant.setPriceVAT(Integer.parseInt(String.valueOf(merchantObj.get("product_pricevat"))));
            // The merchant's product name is stored as the price row's location name.
            merchant.setLocationName(String.valueOf(merchantObj.get("product_productname")));
            merchant.setDirectLink(String.valueOf(merchantObj.get("product_detailurlmerchant")));
            
            merchants.add(merchant);
        }
        
        return merchants;
    } 
    
        
    /**
     * Holds one price row. The constructor starts the name and link as empty strings and the
     * currency as "đ"; getListMerchant overwrites every field except currency.
     */
    final class Merchant {
        int storeID;
        String locationName;
        String directLink;
        int price;
        int priceVAT;
        String currency = "đ";

        public String getDirectLink() {
            return directLink;
        }

        public void setDirectLink(String directLink) {
            this.directLink = directLink;
        }
        
        public Merchant() {
            this.locationName = "";
            this.directLink = "";
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getLocationName() {
            return locationName;
        }

        public void setLocationName(String locationName) {
            this.locationName = locationName;
        }
        
        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public int getPriceVAT() {
            return priceVAT;
        }

        public void setPriceVAT(int priceVAT) {
            this.priceVAT = priceVAT;
        }

        public int getStoreID() {
            return storeID;
        }

        public void setStoreID(int storeID) {
            this.storeID = storeID;
        }
        
        
    }

}
