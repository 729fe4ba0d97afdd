/*
 * Takes a crawled location document and turns its province and district names into MySQL row ids,
 * inserting a row only when no row with the same slug exists, then writes both ids and status
 * "exported" back onto the Mongo document. The province is resolved first because the district
 * lookup and the district insert are both scoped by the province id. One pooled connection per
 * call is chosen by the document's "site" value and closed in the finally block. Any failure is
 * thrown to the caller, and the Mongo update runs only after both ids are known.
 */
package eway.crawler.export;

import DB.DBUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import eway.crawler.core.CommonStringutils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ProvinceItemExporter extends BaseItemExporter {

    @Override
    protected void exportCate2Mysql(DBObject obj) throws Exception {
    }

    @Override
    protected void exportPost2Mysql(DBObject obj) throws Exception {
    }

    public void exportProvince(DBObject obj) throws Exception {
        Connection conn = null;
        try {
            conn = dBPool.getConnection((String) obj.get("site"));

            String provinceName = (String) obj.get("province");
            // A document with no "province" value throws a NullPointerException here, before any
            // SQL runs; the same holds for "district" below.
            provinceName = provinceName.trim();

            int provinceID = insertProvince(conn, provinceName);

            BasicDBObject updateObj = new BasicDBObject("time",
                    System.currentTimeMillis())
                    .append("status", "exported")
                    .append("provinceid", provinceID);

            String districtName = (String) obj.get("district");
            districtName = districtName.trim();
            // Runs after the province is resolved, so a district failure can leave a newly
            // inserted province row with the Mongo document still unmarked.
            int districtid = insertDistrict(conn, districtName, provinceID);

            updateObj.append("districtid", districtid);
            System.out.println("Export Location: " + obj.get("branchmap")
                    + "\t" + provinceID + "\t" + districtid);
            // With upsert and multi both false, only the single document with this _id is changed,
            // and nothing is created if it is gone.
            clCrawlerDataAccess.getMerchanlocationCollection(collection_type).update(
                    new BasicDBObject("_id", obj.get("_id")),
                    new BasicDBObject("$set", updateObj), false, false);

        } finally {
            DBUtil.closeObject(conn);
        }
    }

    /**
     * Get-or-insert keyed on the formatted slug: names that format to the same slug share one row,
     * and the name stored is whichever arrived first.
     */
    private int insertProvince(Connection conn, String provinceName) throws SQLException {
        String slug = CommonStringutils.formatSlug(provinceName);
        int provinceID = getProvinceID(conn, slug);
        if (provinceID < 0) {
            provinceID = insertDB(conn, provinceName, slug);

            // A missing generated key makes insertDB return -1, which is turned into an exception
            // so callers never receive a negative id.
            if (provinceID < 0)
                throw new SQLException("Cannot insert province");
        }
        return provinceID;
    }

    private int getProvinceID(Connection conn, String slug)
            throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        String sql = "SELECT `id` FROM `gia_province` WHERE `slug` = ?";
        try {
            pstm = conn.prepareStatement(sql);
            pstm.setString(1, slug);
            rs = pstm.executeQuery();

            // -1 is the "not found" sentinel that insertProvince tests with provinceID < 0; real
            // ids are never negative.
            if (rs.next())
                return rs.getInt(1);
            else
                return -1;

        } finally {
            DBUtil.closeObject(rs);
            DBUtil.closeObject(pstm);
        }
    }

    private int insertDB(Connection conn, String provinceName, String slug)
            throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        // MySQL accepts INSERT without INTO; RETURN_GENERATED_KEYS below is what lets the new
        // auto-increment id be read back.
        String sql = "INSERT `gia_province`(`name`, `slug`) VALUES(?,?)";
        try {
            pstm = conn.prepareStatement(sql,
                    Statement.RETURN_GENERATED_KEYS);
            pstm.setString(1, provinceName);
            pstm.setString(2, slug);

            pstm.executeUpdate();
            rs = pstm.getGeneratedKeys();

            if (rs.next())
                return rs.getInt(1);
            else
                return -1;

        } finally {
            DBUtil.closeObject(pstm);
        }
    }

    private int insertDistrict(Connection conn, String districtName, int provinceid)
            throws SQLException {

        String slug = CommonStringutils.formatSlug(districtName);
        // Matching on slug and province id together means the same district slug under two
        // provinces yields two separate rows.
        int districtID = getDistrictID(conn, slug, provinceid);
        if (districtID < 0) {
            districtID = insertDistrictDB(conn, districtName, slug, provinceid);

            if (districtID < 0)
                throw new SQLException("Cannot insert district");
        }
        return districtID;
    }

    private int insertDistrictDB(Connection conn, String districtName,
                                 String slug, int provinceID) throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        String sql = "INSERT `gia_districts`(`name`, `slug`, `province_id`) VALUES(?,?,?)";
        try {
            pstm = conn.prepareStatement(sql,
                    Statement.RETURN_GENERATED_KEYS);
            pstm.setString(1, districtName);
            pstm.setString(2, slug);
            pstm.setInt(3, provinceID);
            pstm.executeUpdate();
            rs = pstm.getGeneratedKeys();

            if (rs.next())
                return rs.getInt(1);
            else
                return -1;
        } finally {
            DBUtil.closeObject(pstm);
        }
    }

    private int getDistrictID(Connection conn, String slug, int provinceID) throws SQLException {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        // Both columns must match, the same pair insertDistrictDB writes, so a later lookup finds
        // a row inserted by an earlier call.
        String sql = "SELECT `id` FROM `gia_districts` WHERE `slug` = ? AND `province_id` = ?";
        try {
            pstm = conn.prepareStatement(sql);
            pstm.setString(1, slug);
            pstm.setInt(2, provinceID);
            rs = pstm.executeQuery();
            if (rs.next())
                return rs.getInt(1);
            else
                return -1;
        } finally {
            DBUtil.closeObject(rs);
            DBUtil.closeObject(pstm);
        }
    }
}
