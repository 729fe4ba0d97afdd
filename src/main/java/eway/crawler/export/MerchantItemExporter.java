/*
 * Copies one merchant record into a MySQL site database as a store and its branch locations.
 * exportMerchant opens a connection for the record's "site" and finds or creates the gia_store row
 * keyed on its "domain". It then reads the exported branch records with the same merchantid from
 * the merchant location collection and adds a gia_store_location row for each new district.
 * Finally it writes time, storeid and a status back to MongoDB. The connection lives only inside
 * exportMerchant; the private helpers just use it.
 */
package eway.crawler.export;

import DB.DBUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class MerchantItemExporter extends BaseItemExporter {

    @Override
    protected void exportCate2Mysql(DBObject category) throws Exception {
    }

    @Override
    protected void exportPost2Mysql(DBObject obj) throws Exception {
    }

    public void exportMerchant(DBObject merchant) throws Exception {
        Connection conn = null;
        try {
            conn = dBPool.getConnection((String) merchant.get("site"));
            int storeid = insertMerchant(conn, merchant);

            BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis()).
                    append("storeid", storeid);
            System.out.println("Export Merchant: " + merchant.get("merchantid") + "\t" + storeid);
            List<Location> provinces = getListProvince(merchant);
            // A merchant with no exported branches still gets its store row but is marked "empty"
            // instead of "exported".
            if (provinces.size() > 0) {
                for (Location location : provinces) {
                    insertLocationStore(conn, storeid, location);
                }
                updateObj.append("status", EXPORTED);
            } else {
                updateObj.append("status", "empty");
            }
            // Matches by merchantid with multi true, so every record sharing that merchantid gets
            // the same storeid and status, not only the claimed one.
            clCrawlerDataAccess.getMerchantCollection(collection_type).update(
                    new BasicDBObject("merchantid", merchant.get("merchantid")),
                    new BasicDBObject("$set", updateObj),
                    false, true);
        } finally {
            DBUtil.closeObject(conn);
        }
    }

    /**
     * The lookup by domain comes first, so exporting a merchant again, for example after a branch
     * parse failure, reuses its store id instead of adding a second row.
     */
    private int insertMerchant(Connection conn, DBObject merchant) throws SQLException {
        String domain = (String) merchant.get("domain");
        int storeid = getStoreID(conn, domain);
        if (storeid < 0) {
            String website = (String) merchant.get("merchant_domain");
            // Boolean.valueOf gives true only for "true" in any case; null, "1" or "yes" give
            // false.
            boolean istrusted = Boolean.valueOf((String) merchant.get("istrusted"));
            String logo = (String) merchant.get("merchant_image");
            storeid = insert2DB(conn, domain, website, logo, istrusted);
            if (storeid < 0) {
                throw new SQLException("Cannot insert Merchant");
            }
        }
        return storeid;
    }

    /**
     * Returns -1 when no row matches; when several rows share the company name, the first row
     * returned is used.
     */
    private int getStoreID(Connection conn, String companyName) throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        String sql = "SELECT `id` FROM `gia_store` WHERE `company_name` = ?";
        try {
            pstm = conn.prepareStatement(sql);
            pstm.setString(1, companyName);

            rs = pstm.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getInt(1);
        } finally {
            DBUtil.closeObject(rs);
            DBUtil.closeObject(pstm);
        }
    }

    private int insert2DB(Connection conn, String company_name, String website, String logo, boolean istrusted) throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        // title and company_name both get the domain, phone and mobile are empty, reputation takes
        // istrusted, and fax is the literal ''.
        String sql = "INSERT `gia_store`(`title`, `company_name`, `logo`, `website`, `phone`, `mobile`, `reputation`,`fax`) VALUES(?,?,?,?,?,?,?,'')";
        try {
            pstm = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            pstm.setString(1, company_name);
            pstm.setString(2, company_name);
            pstm.setString(3, logo);
            pstm.setString(4, website);
            pstm.setString(5, "");
            pstm.setString(6, "");
            pstm.setBoolean(7, istrusted);
            pstm.executeUpdate();
            rs = pstm.getGeneratedKeys();
            // -1 when the driver returns no generated key; insertMerchant turns that into an
            // SQLException.
            if (!rs.next()) {
                return -1;
            }
            return rs.getInt(1);
        } finally {
            DBUtil.closeObject(pstm);
        }
    }

    private List<Location> getListProvince(DBObject obj) {
        List<Location> provinces = new ArrayList<Location>();

        // Only branch records already marked exported are read; branches with any other status are
        // not exported.
        BasicDBObject whereQuery = new BasicDBObject("status", EXPORTED).append("merchantid", obj.get("merchantid"));
        DBCursor find = clCrawlerDataAccess.getMerchanlocationCollection(collection_type).find(whereQuery);
        while (find.hasNext()) {
            DBObject objLocation = find.next();
            Location location = new Location();
            location.setAddress((String) objLocation.get("branchaddress"));
            location.setGeo((String) objLocation.get("branchmap"));
            location.setName((String) objLocation.get("branchname"));
            location.setPhone((String) objLocation.get("branchphone"));
            // String.valueOf then trim accepts numbers and padded strings alike, so 12 and " 12 "
            // both give 12; a missing field becomes "null", and parseInt then throws
            // NumberFormatException, which ends exportMerchant after the store row exists but
            // before the MongoDB update.
            location.setProvinceid(Integer.parseInt(String.valueOf(objLocation.get("provinceid")).trim()));
            location.setDistrictid(Integer.parseInt(String.valueOf(objLocation.get("districtid")).trim()));
            provinces.add(location);
        }
        return provinces;
    }

    private void insertLocationStore(Connection conn, int storeid, Location location) throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        // This check keeps at most one location per district for a store; later branches in the
        // same district are skipped.
        String sql = "SELECT 1 FROM `gia_store_location` WHERE `store_id` = ? AND `districts_id` = ?";
        try {
            pstm = conn.prepareStatement(sql);
            pstm.setInt(1, storeid);
            pstm.setInt(2, location.getDistrictid());
            rs = pstm.executeQuery();
            if (rs.next()) {
                return;
            }
            // The query statement is closed before pstm is reassigned; rs still refers to the
            // query result and is closed in finally.
            DBUtil.closeObject(pstm);
            sql = "INSERT `gia_store_location`(`store_id`, `title`, `address`, `phone`, `mobile`, `fax`, `geolocation`, `districts_id`) "
                    + "VALUES(?,?,?,?,?,?,?,?) ";
            pstm = conn.prepareStatement(sql);
            pstm.setInt(1, storeid);
            pstm.setString(2, location.getName());
            pstm.setString(3, location.getAddress());
            pstm.setString(4, location.getPhone());
            // The branch phone fills both the phone and the mobile column.
            pstm.setString(5, location.getPhone());
            pstm.setString(6, "");
            pstm.setString(7, location.getGeo());
            pstm.setInt(8, location.getDistrictid());
            pstm.executeUpdate();
        } finally {
            DBUtil.closeObject(rs);
            DBUtil.closeObject(pstm);
        }
    }

    /**
     * Holds the fields of one branch record as read in getListProvince.
     */
    private final class Location {

        String phone;
        String name;
        String address;
        String geo;
        int provinceid;
        int districtid;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getGeo() {
            return geo;
        }

        public void setGeo(String geo) {
            this.geo = geo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public int getDistrictid() {
            return districtid;
        }

        public void setDistrictid(int districtid) {
            this.districtid = districtid;
        }

        public int getProvinceid() {
            return provinceid;
        }

        public void setProvinceid(int provinceid) {
            this.provinceid = provinceid;
        }
    }
}
