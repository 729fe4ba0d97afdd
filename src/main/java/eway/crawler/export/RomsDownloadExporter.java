/*
 * Exports crawled console and emulator categories, then their game and emulator items, from Mongo
 * into MySQL through stored procedures. exportCate2Mysql inserts a category and stores the
 * returned id on the category document under CONSOLE_ID; exportPost2Mysql later reads that id from
 * an item's already exported category and dispatches on the category's type to exportRoms or
 * exportEmulator. Each handled document gets a status of "exported", "EXIST" or "error" plus a
 * timestamp, and each exported item appends its new id to a local log file. Console categories
 * with an avatar also queue an image download record and point the category's image field at the
 * planned local path.
 */
package eway.crawler.export;

import DB.DBUtil;
import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import eway.crawler.core.CommonStringutils;
import eway.crawler.model.Item;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class RomsDownloadExporter extends BaseItemExporter {

    /**
     * Relative path, resolved against the process working directory; every exported item appends
     * "id," to it.
     */
    protected static final String POST_EXPORTED_LOG = "exported_id.txt";
    /**
     * Key written onto category documents for both console and emulator types; exportPost2Mysql
     * reads it back to link items to their parent row.
     */
    protected static final String CONSOLE_ID = "consoleId";
    protected static final String EMULATOR_ID = "emulatorId";
    protected static final String GAME_ID = "gameId";
    protected static final String TYPE = "type";
    protected static final String CONSOLE_TYPE = "console";
    protected static final String EMULATOR_TYPE = "emulator";
    protected static final String BASE_DIR = "uploads";
    /**
     * Site value stamped on image download records created by getConsoleAvatar.
     */
    protected static final String siteName = "romsDownload";

    @Override
    protected void exportCate2Mysql(DBObject obj) throws Exception {
        Connection conn = null;
        try {
            conn = dBPool.getConnection((String) obj.get("site"));

            BasicDBObject updateObj = new BasicDBObject("time",
                    System.currentTimeMillis()).append("status", "exported");

            // A missing type throws a NullPointerException on the next line, which the catch below
            // records as an "error" status.
            String type = (String) obj.get(TYPE);

            // A type that is neither console nor emulator inserts nothing yet is still marked
            // "exported" without a CONSOLE_ID; its items then fail in exportPost2Mysql when
            // parsing the id.
            if (type.equalsIgnoreCase(CONSOLE_TYPE)) {
                int consoleId = export2Sonsole(conn, fetchConsoleInfo(obj));

                updateObj.append(CONSOLE_ID, consoleId);
            } else if (type.equalsIgnoreCase(EMULATOR_TYPE)) {
                // Emulator categories store their id under the same CONSOLE_ID key, so items read
                // one key whatever the category type.
                int consoleId = export2Emulator(conn, fetchConsoleEmulatorInfo(obj));

                updateObj.append(CONSOLE_ID, consoleId);
            }


            clCrawlerDataAccess.getCategoryCollection(collection_type).update(
                    new BasicDBObject("_id", obj.get("_id")),
                    new BasicDBObject("$set", updateObj), false, false);

        } catch (Exception ex) {
            // The exception is recorded on the category document and logged, not rethrown, so the
            // caller sees a normal return; the message may be null.
            BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis()).append("status", "error").append("message", ex.getMessage());
            clCrawlerDataAccess.getCategoryCollection(collection_type).update(new BasicDBObject("_id", obj.get("_id")),
                    new BasicDBObject("$set", updateObj), false, false);
            Util.logger.printStackTrace(ex);
        } finally {
            DBUtil.closeObject(conn);
        }
    }

    /**
     * Copies category fields into the emulator holder; the slug comes from "catename", whereas
     * consoles take their name from "parentname".
     */
    private ConsoleEmulatorObject fetchConsoleEmulatorInfo(DBObject obj) {
        ConsoleEmulatorObject consoleEmulator = new ConsoleEmulatorObject();
        consoleEmulator.setName((String) obj.get("catename"));
        consoleEmulator.setConsole_slug(CommonStringutils.formatSlug((String) obj.get("catename")));
        consoleEmulator.setRating((String) obj.get("rating"));
        consoleEmulator.setTotalDownloads((String) obj.get("totalDownloads"));
        consoleEmulator.setSeo_title((String) obj.get("seo_title"));
        consoleEmulator.setImage((String) obj.get("avatar"));
        consoleEmulator.setContent((String) obj.get("content"));
        return consoleEmulator;
    }

    /**
     * Plain holder whose values are passed unchanged as procedure parameters in export2Emulator.
     */
    private class ConsoleEmulatorObject {
        private String name;
        private String console_slug;
        private String rating;
        private String totalDownloads;
        private String seo_title;
        private String image;
        private String content;

        public String getConsole_slug() {
            return console_slug;
        }


        public void setConsole_slug(String console_slug) {
            this.console_slug = console_slug;
        }


        public String getContent() {
            return content;
        }


        public void setContent(String content) {
            this.content = content;
        }


        public String getImage() {
            return image;
        }


        public void setImage(String image) {
            this.image = image;
        }


        public String getName() {
            return name;
        }


        public void setName(String name) {
            this.name = name;
        }


        public String getRating() {
            return rating;
        }


        public void setRating(String rating) {
            this.rating = rating;
        }


        public String getSeo_title() {
            return seo_title;
        }


        public void setSeo_title(String seo_title) {
            this.seo_title = seo_title;
        }


        public String getTotalDownloads() {
            return totalDownloads;
        }


        public void setTotalDownloads(String totalDownloads) {
            this.totalDownloads = totalDownloads;
        }


    }

    /**
     * Not a pure read: getConsoleAvatar inserts an image record and updates the category, so each
     * call queues another image.
     */
    private ConsoleObject fetchConsoleInfo(DBObject obj) throws Exception {
        ConsoleObject console = new ConsoleObject();
        console.setName((String) obj.get("parentname"));
        console.setSlug(CommonStringutils.formatSlug(console.getName()));

        console.setTotalRoms((String) obj.get("totalRoms"));
        console.setRating((String) obj.get("rating"));
        console.setTotalDownloads((String) obj.get("totalDownloads"));
        console.setSeo_title((String) obj.get("seo_title"));
        console.setContent((String) obj.get("content"));

        console.setImage(getConsoleAvatar(obj, console.getName()));
        return console;
    }

    private class ConsoleObject {
        private String name;
        private String slug;
        private String totalRoms;
        private String rating;
        private String totalDownloads;
        private String seo_title;
        private String image;
        private String content;


        public String getContent() {
            return content;
        }


        public void setContent(String content) {
            this.content = content;
        }


        public String getImage() {
            return image;
        }


        public void setImage(String image) {
            this.image = image;
        }


        public String getName() {
            return name;
        }


        public void setName(String name) {
            this.name = name;
        }


        public String getRating() {
            return rating;
        }


        public void setRating(String rating) {
            this.rating = rating;
        }


        public String getSeo_title() {
            return seo_title;
        }


        public void setSeo_title(String seo_title) {
            this.seo_title = seo_title;
        }


        public String getSlug() {
            return slug;
        }


        public void setSlug(String slug) {
            this.slug = slug;
        }


        public String getTotalDownloads() {
            return totalDownloads;
        }


        public void setTotalDownloads(String totalDownloads) {
            this.totalDownloads = totalDownloads;
        }


        public String getTotalRoms() {
            return totalRoms;
        }


        public void setTotalRoms(String totalRoms) {
            this.totalRoms = totalRoms;
        }


    }

    /**
     * Items are exported only when their parent category is already marked "exported"; otherwise
     * the item goes back to "done", so it can be retried after the category succeeds.
     */
    @Override
    protected void exportPost2Mysql(DBObject obj) throws Exception {

        // Matching on both _id and status means an item whose category exists but is not yet
        // exported falls into the retry branch.
        DBObject query = new BasicDBObject("_id", obj.get("category"))
                .append("status", "exported");
        DBCursor find = clCrawlerDataAccess.getCategoryCollection(collection_type).find(query);

        if (find.hasNext()) {

            Connection conn = null;

            try {
                conn = dBPool.getConnection((String) obj.get("site"));

                // Since _id is unique, the cursor holds at most this one category.
                DBObject category = find.next();
                String type = (String) category.get(TYPE);
                // Converts the stored value through its string form, so an Integer 12 becomes "12"
                // and then 12; a missing key gives "null", whose parse throws and marks the item
                // "error".
                int consoleId = Integer.valueOf(category.get(CONSOLE_ID)
                        + "");
                if (type.equalsIgnoreCase(CONSOLE_TYPE)) {

                    exportRoms(conn, obj, consoleId);

                } else if (type.equalsIgnoreCase(EMULATOR_TYPE)) {
                    exportEmulator(conn, obj, consoleId);
                }

            } catch (Exception ex) {
                BasicDBObject updateObj = new BasicDBObject("time",
                        System.currentTimeMillis()).append("status", "error")
                        .append("message", ex.getMessage());
                clCrawlerDataAccess.getItemCollection(collection_type).update(
                        new BasicDBObject("_id", obj.get("_id")),
                        new BasicDBObject("$set", updateObj), false, false);
                Util.logger.printStackTrace(ex);
            } finally {
                DBUtil.closeObject(conn);
            }
        } else {
            retryLater(obj);
        }
    }

    /**
     * Calls insertConsole with eight inputs and reads the new or existing id from out parameter 9;
     * getInt returns 0 if the procedure leaves it NULL.
     */
    private int export2Sonsole(Connection conn, ConsoleObject console) throws SQLException {
        CallableStatement cs = null;
        int consoleId = 0;
        try {
            System.out.println("Slug Console: " + console.slug);
            String sSql = "{call insertConsole(?,?,?,?,?,?,?,?,?)}";
            cs = conn.prepareCall(sSql);
            cs.setString(1, console.getName());
            cs.setString(2, console.getSlug());
            cs.setString(3, console.getTotalRoms());
            cs.setString(4, console.getRating());
            cs.setString(5, console.getTotalDownloads());
            cs.setString(6, console.getSeo_title());
            cs.setString(7, console.getImage());
            cs.setString(8, console.getContent());
            cs.registerOutParameter(9, java.sql.Types.INTEGER);
            cs.execute();

            consoleId = cs.getInt(9);
        } finally {
            DBUtil.closeObject(cs);
        }
        return consoleId;
    }

    /**
     * Same pattern as export2Sonsole but through insertConsoleEmulator, with seven inputs and the
     * id in out parameter 8.
     */
    private int export2Emulator(Connection conn, ConsoleEmulatorObject consoleEmulator) throws SQLException {
        CallableStatement cs = null;
        int consoleId = 0;
        try {
            System.out.println("Slug Emulator: " + consoleEmulator.getConsole_slug());
            String sSql = "{call insertConsoleEmulator(?,?,?,?,?,?,?,?)}";
            cs = conn.prepareCall(sSql);
            cs.setString(1, consoleEmulator.getName());
            cs.setString(2, consoleEmulator.getConsole_slug());
            cs.setString(3, consoleEmulator.getRating());
            cs.setString(4, consoleEmulator.getTotalDownloads());
            cs.setString(5, consoleEmulator.getSeo_title());
            cs.setString(6, consoleEmulator.getImage());
            cs.setString(7, consoleEmulator.getContent());
            cs.registerOutParameter(8, java.sql.Types.INTEGER);
            cs.execute();

            consoleId = cs.getInt(8);
        } finally {
            DBUtil.closeObject(cs);
        }
        return consoleId;
    }

    private RomsObject fetRomsInfo(DBObject obj) throws Exception {

        RomsObject roms = new RomsObject();
        roms.name = (String) obj.get("name");
        roms.region = (String) obj.get("message_region");
        // The slug joins name and region, so "Zelda" with region "USA" formats "Zelda-USA"; a
        // missing region is concatenated as the text "null".
        roms.slug = CommonStringutils.formatSlug(roms.name + "-" + roms.region);
        roms.seo_title = (String) obj.get("message_title");
        roms.image = (String) obj.get("message_thumnail");
        roms.genre = (String) obj.get("genre");

        roms.downloads = (String) obj.get("downloads");
        // Keeps only digits, so "1,234 downloads" becomes "1234"; a missing value becomes "0",
        // while a value with no digits becomes "".
        roms.downloads = (roms.downloads == null) ? "0" : roms.downloads.replaceAll("[^0-9]", "");
        roms.size = (String) obj.get("size");
        roms.bestRating = (String) obj.get("message_bestRating");
        roms.worstRating = (String) obj.get("message_worstRating");
        roms.link = (String) obj.get("message_downloadUrl");
        roms.current_link = (String) obj.get("message_downloadUrlOriginal");
        roms.ratingValue = (String) obj.get("message_ratingValue");
        roms.reviewCount = (String) obj.get("message_reviewCount");

        return roms;
    }

    private EmulatorObject fetEmulatorInfo(DBObject obj) throws Exception {
        EmulatorObject emulator = new EmulatorObject();
        emulator.name = (String) obj.get("name");
        emulator.download = (String) obj.get("downloads");
        emulator.region = (String) obj.get("message_region");
        emulator.console = (String) obj.get("message_console");
        emulator.platform = (String) obj.get("message_platform");
        emulator.homepage = (String) obj.get("message_homepage");
        emulator.image = (String) obj.get("message_thumnail");

        emulator.size = (String) obj.get("size");
        emulator.link = (String) obj.get("message_emulatorUrl");

        String url = (String) obj.get("link");
        // The slug is the text after the last slash of the item link, so "emulators/snes9x" gives
        // "snes9x"; a trailing slash gives "" and a missing link throws.
        emulator.slug = url.substring(url.lastIndexOf("/") + 1);

        emulator.current_link = (String) obj.get("message_emulatorOriginal");
        emulator.ratingValue = (String) obj.get("message_ratingValue");
        emulator.seo_title = (String) obj.get("message_title");
        return emulator;
    }

    /**
     * Calls insertGame with twelve inputs and writes its two out values, the row id and whether
     * the game already existed, into the caller's PostInsert.
     */
    private void insertRoms2DB(Connection conn, RomsObject roms,
                               int consoleId, PostInsert post) throws SQLException {
        CallableStatement cs = null;
        try {
            String sSql = "{call insertGame(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
            cs = conn.prepareCall(sSql);
            cs.setInt(1, consoleId);
            cs.setString(2, roms.name);
            cs.setString(3, roms.slug);
            cs.setString(4, roms.image);
            cs.setString(5, roms.genre);
            cs.setString(6, roms.region);
            cs.setString(7, roms.ratingValue);
            cs.setString(8, roms.seo_title);
            cs.setString(9, roms.size);
            cs.setString(10, roms.link);
            cs.setString(11, roms.current_link);
            cs.setString(12, roms.downloads);

            // Out parameters are registered before execute so the driver can read them back
            // afterwards.
            cs.registerOutParameter(13, java.sql.Types.INTEGER);
            cs.registerOutParameter(14, java.sql.Types.BOOLEAN);

            cs.execute();

            post.posid = cs.getInt(13);
            post.isexist = cs.getBoolean(14);
        } finally {
            DBUtil.closeObject(cs);
        }
    }

    /**
     * Public-field holder filled by fetEmulatorInfo and read directly by insertEmulator2DB.
     */
    private class EmulatorObject {
        public String name;
        public String slug;
        public String seo_title;
        public String image;
        public String size;
        public String region;
        public String console;
        public String platform;
        public String homepage;
        public String download;
        public String link;
        public String current_link;
        public String ratingValue;
    }

    /**
     * Calls insertEmulator with fourteen inputs; out parameter 15 is the row id and 16 the
     * already-existed flag, both copied into post.
     */
    private void insertEmulator2DB(Connection conn,
                                   EmulatorObject emulator, int consoleId, PostInsert post)
            throws SQLException {
        CallableStatement cs = null;
        try {
            String sSql = "{call insertEmulator(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
            cs = conn.prepareCall(sSql);
            cs.setInt(1, consoleId);
            cs.setString(2, emulator.name);
            cs.setString(3, emulator.slug);
            cs.setString(4, emulator.image);

            cs.setString(5, emulator.size);
            cs.setString(6, emulator.region);

            cs.setString(7, emulator.console);
            cs.setString(8, emulator.platform);
            cs.setString(9, emulator.homepage);

            cs.setString(10, emulator.link);
            cs.setString(11, emulator.current_link);
            cs.setString(12, emulator.download);
            cs.setString(13, emulator.ratingValue);
            cs.setString(14, emulator.seo_title);

            cs.registerOutParameter(15, java.sql.Types.INTEGER);
            cs.registerOutParameter(16, java.sql.Types.BOOLEAN);
            cs.execute();

            post.posid = cs.getInt(15);
            post.isexist = cs.getBoolean(16);

        } finally {
            DBUtil.closeObject(cs);
        }
    }

    private class RomsObject {
        public String name;
        public String slug;
        public String seo_title;
        public String image;
        public String genre;
        public String downloads;
        public String size;
        public String bestRating;
        public String worstRating;
        public String current_link;
        public String link;
        public String ratingValue;
        public String reviewCount;
        public String region;
    }

    private void exportRoms(Connection conn, DBObject obj, int consoleId)
            throws Exception {

        RomsObject roms = fetRomsInfo(obj);
        System.out.println("Slug Post Game: " + roms.slug);
        PostInsert post = new PostInsert();
        insertRoms2DB(conn, roms, consoleId, post);

        // "EXIST" replaces "exported" when the procedure reports an existing row; the returned id
        // is still stored and logged either way.
        String status = "exported";
        if (post.isexist) {
            status = "EXIST";
        }

        BasicDBObject updateObj = new BasicDBObject("time",
                System.currentTimeMillis()).append("status", status).append(GAME_ID, post.posid);
        clCrawlerDataAccess.getItemCollection(collection_type).update(
                new BasicDBObject("_id", obj.get("_id")),
                new BasicDBObject("$set", updateObj), false, false);
        // Runs after the Mongo update, so a file write failure propagates to exportPost2Mysql,
        // whose catch then overwrites the status with "error".
        writeToFile(POST_EXPORTED_LOG, post.posid + ",", true);
    }

    private void exportEmulator(Connection conn, DBObject obj,
                                int consoleId) throws Exception {

        EmulatorObject emulator = fetEmulatorInfo(obj);
        System.out.println("Slug Post Emulator: " + emulator.slug);
        PostInsert post = new PostInsert();
        insertEmulator2DB(conn, emulator, consoleId, post);

        String status = "exported";
        if (post.isexist) {
            status = "EXIST";
        }

        BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis()).append("status", status).append(EMULATOR_ID, post.posid);
        clCrawlerDataAccess.getItemCollection(collection_type).update(new BasicDBObject("_id", obj.get("_id")),
                new BasicDBObject("$set", updateObj), false, false);
        writeToFile(POST_EXPORTED_LOG, post.posid + ",", true);
    }

    /**
     * Mutable out-holder for insert results; posid stays -1 and isexist false until a procedure
     * call sets them.
     */
    protected class PostInsert {
        public int posid = -1;
        public boolean isexist = false;

        public PostInsert() {
        }
    }

    /**
     * Returns "" when the category has no avatar; otherwise returns a relative path and, as side
     * effects, queues a download record and saves that path on the category.
     */
    private String getConsoleAvatar(DBObject category, String consoleName) {
        String src = (String) category.get("avatar");

        if (src == null || src.equals("")) {
            return "";
        }

        String imageName = CommonStringutils.getImageNameFromUrl(consoleName, src);

        StringBuilder currentDir = new StringBuilder(BASE_DIR);
        // The folder is BASE_DIR, the slugged catename, then the image name's first character, so
        // image "mario.png" goes under a folder ending in "/m/"; an empty image name makes
        // substring throw.
        currentDir.append("/")
                .append(CommonStringutils.formatSlug((String) category.get("catename")))
                .append("/").append(imageName.substring(0, 1)).append("/");

        Item item = new Item();
        item.append("site", siteName);
        item.append("status", "running");
        item.append("time", System.currentTimeMillis() - 5 * 60 * 1000);
        item.append("folder", currentDir.toString());
        item.append("imageName", imageName);
        item.append("src", src);

        // The image record's folder plus imageName equals the path returned and stored on the
        // category, so both name the same file.
        clCrawlerDataAccess.getImageCollection(collection_type).insert(item);

        BasicDBObject updateObj = new BasicDBObject("image",
                currentDir + imageName);
        clCrawlerDataAccess.getCategoryCollection(collection_type).update(
                new BasicDBObject("_id", category.get("_id")),
                new BasicDBObject("$set", updateObj), false, false);
        return currentDir + imageName;
    }

    protected void writeToFile(String fname, String data, boolean append)
            throws IOException {
        // Encodes as UTF-8 so the log bytes do not depend on the platform default charset.
        writeToFile(fname, data.getBytes("UTF-8"), append);
    }

    private void writeToFile(String fname, byte[] data, boolean append)
            throws IOException {
        // Opens the file on every call and closes it in finally even when the write fails; append
        // false would truncate the file first.
        FileOutputStream os = new FileOutputStream(fname, append);
        try {
            os.write(data);
        } finally {
            os.close();
        }
    }
}
