/*
 * Connects to a MongoDB server, whose host is a fixed IP unless the first argument gives one, then
 * parses a fixed HTML fragment and extracts its text. The text is stored as the value field of a
 * new document in the test collection, written to a file and printed.
 */
package eway.test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;
import com.mongodb.Mongo;

import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import java.io.File;
import java.io.StringReader;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

public class TestBuilder {
    public static void main(String[] args) throws Exception {
       
        // If the connection fails, the stack trace is printed and nothing else is done.
        DB db = null;
        String IP = "192.168.2.123";
        // args[0] replaces the default host only when it is present and non-null; the port is
        // always 27017.
        if (args.length > 0 && args[0] != null) {
            IP = args[0];
        }
        try {
            Mongo mongo = new Mongo(IP, 27017);
            db = mongo.getDB("test");
            db.authenticate("db_user", "YOUR_PASSWORD".toCharArray());

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
         Browser browser = new Browser();
        StringReader reader = new StringReader("<p>Cần bán căn hộ chung cư xây lắp điện nước DT 90m2 thiết kế 2p ngủ,"
                + " 1p vệ sinh, 1p bếp ,"
                + "1p khách. Căn góc hướng mát,khu dân trí cao , giao thông"
                + " thuận tiện đi lại, hợp đồng mua bán, làm việc chính chủ. Giá thỏa thuận. LH: A.Minh 0900000001 &ndash; 0900000002</p>");
        Document doc = browser.getDocument(reader);
        String text = DOMUtils.textFromNode(doc);
        db.getCollection("test").insert(new DBObject[]{new BasicDBObject("value",
                text)});
        // The file is written as UTF-8 so the Vietnamese text survives, and an existing file at
        // that path is overwritten.
        FileUtils.writeStringToFile(new File("C:/testDom.txt"), text, "UTF-8");

        System.out.println(text);
    }
}
