/*
 * Loads crawler settings and category seeds from directories of .txt files. loadAllConfig turns
 * key=value lines into ConfigCollection objects keyed by each file's name line. The three category
 * loaders turn tab-separated lines into MongoDB DBObjects that all start with status "init" and
 * one fixed time value; they differ in how many columns they need and which fields they fill. The
 * methods share no state: each lists the given directory, reads every .txt file whole and returns
 * a new list or map.
 */
package eway.crawler.config;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import eway.crawler.model.ConfigCollection;
import eway.crawler.model.ConfigItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ConfigurationUtils {

    /**
     * Builds one ConfigCollection for each .txt file that has a "name" line, keyed by the
     * untrimmed text after that line's first "=". Any exception is printed and the map built so
     * far is returned. A path that is not a directory gives an empty map, because listFiles
     * returns null.
     */
    public static Map<String, ConfigCollection> loadAllConfig(String path) {
        Map<String, ConfigCollection> hashtable = new HashMap<String, ConfigCollection>();
        try {
            File folder = new File(path);
            File[] files = folder.listFiles();
            if (files == null) {
                return hashtable;
            }

            for (File file : files) {
                // A fresh collection and name for every directory entry: an entry with no "name"
                // line, such as a non-.txt one, is not put.
                ConfigCollection configCollection = new ConfigCollection();
                String name = null;
                if (file.getName().endsWith(".txt")) {
                    @SuppressWarnings ("deprecation")
                    List<String> lines = FileUtils.readLines(file);
                    for (String line : lines) {
                        int index = line.indexOf("=");
                        // Reading a file stops at its first line with no "=", blank lines
                        // included, so every later line is ignored, even a later name line.
                        if (index == -1) {
                            break;
                        }

                        // Only the key is trimmed for this check, so "name = shop" matches and the
                        // stored name is " shop", leading space included.
                        if ("name".equals(line.substring(0, index).trim())) {
                            name = line.substring(index + 1);
                            continue;
                        }

                        // The line splits at its first "=", so "item.link=a[@x='1']/@href" gives
                        // key "item.link" and value "a[@x='1']/@href"; neither part is trimmed
                        // here.
                        ConfigItem configItem = new ConfigItem(line.substring(0, index), line.substring(index + 1));
                        configCollection.add(configItem);
                        System.out.println("Add config: " + configItem.getKey() + "=" + configItem.getValue());
                    }
                }
                if (name != null) {
                    System.out.println("Put config: " + name);
                    // A later file with the same name replaces the earlier collection.
                    hashtable.put(name, configCollection);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hashtable;
    }

    @SuppressWarnings ("deprecation")
    public static ArrayList<DBObject> loadAllPliggCategory(String path) throws Exception {
        ArrayList<DBObject> listCategory = new ArrayList<DBObject>();
        File folder = new File(path);
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".txt")) {
                List<String> lines = FileUtils.readLines(file);
                for (String line : lines) {
                    BasicDBObject basicDBObject = new BasicDBObject();
                    // String.split drops trailing empty fields, so "a\tb\t" yields 2 parts and is
                    // reported as a line error; a fourth or later column is ignored.
                    String[] split = line.split("\t");
                    if (split.length < 3) {
                        System.err.println("Line Error: " + line);
                        continue;
                    }
                    basicDBObject.append("parentname",
                            split[0].trim());
                    basicDBObject.append("catename",
                            split[1].trim());
                    basicDBObject.append("link",
                            split[2].trim());
                    basicDBObject.append("status", "init");
                    // Every record gets the same fixed time value, not the time of loading.
                    basicDBObject.append("time", Long.valueOf("1292925318250"));
                    String name = file.getName();
                    // Cuts the four characters of ".txt", so "shop.txt" gives site and config
                    // "shop".
                    name = name.substring(0, name.length() - 4);
                    basicDBObject.append("site", name);
                    // "pligg/shop/data" becomes "shop"; replace removes every occurrence of each
                    // piece, not only a prefix or suffix.
                    basicDBObject.append("pliggsite", path.replace("pligg/", "").replace("/data", "").trim());
                    basicDBObject.append("config", name);
                    listCategory.add(basicDBObject);
                }
            }
        }
        return listCategory;
    }

    @SuppressWarnings ("deprecation")
    public static ArrayList<DBObject> loadAllCategory(String path) throws Exception {
        ArrayList<DBObject> listCategory = new ArrayList<DBObject>();
        File folder = new File(path);
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".txt")) {
                List<String> lines = FileUtils.readLines(file);
                for (String line : lines) {
                    BasicDBObject basicDBObject = new BasicDBObject();
                    String[] split = line.split("\t");
                    if (split.length < 4) {
                        System.err.println("Line Error: " + line);
                        continue;
                    }
                    basicDBObject.append("parentname",
                            split[0].trim());
                    basicDBObject.append("catename",
                            split[1].trim());
                    basicDBObject.append("subcatename",
                            split[2].trim());
                    basicDBObject.append("link",
                            split[3].trim());
                    basicDBObject.append("status", "init");
                    basicDBObject.append("time", Long.valueOf("1292925318250"));
                    // "sites/shop/data" gives "shop" for both site and config.
                    basicDBObject.append("site", path.replace("sites/", "").replace("/data", "").trim());
                    basicDBObject.append("config", path.replace("sites/", "").replace("/data", "").trim());
                    listCategory.add(basicDBObject);
                }
            }
        }
        return listCategory;
    }

    @SuppressWarnings ("deprecation")
    public static ArrayList<DBObject> loadAllRestFulCategory(String path) throws Exception {
        ArrayList<DBObject> listCategory = new ArrayList<DBObject>();
        File folder = new File(path);
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".txt")) {
                List<String> lines = FileUtils.readLines(file);
                for (String line : lines) {
                    BasicDBObject basicDBObject = new BasicDBObject();
                    String[] split = line.split("\t");
                    if (split.length < 7) {
                        System.err.println("Line Error: " + line);
                        continue;
                    }
                    basicDBObject.append("parentname",
                            split[0].trim());
                    basicDBObject.append("catename",
                            split[1].trim());
                    basicDBObject.append("subcatename",
                            split[2].trim());
                    basicDBObject.append("api",
                            split[3].trim());
                    basicDBObject.append("cateid",
                            split[4].trim());
                    basicDBObject.append("link",
                            split[5].trim());
                    basicDBObject.append("pagetotal",
                            split[6].trim());
                    basicDBObject.append("status", "init");
                    basicDBObject.append("time", Long.valueOf("1292925318250"));
                    basicDBObject.append("site", path.replace("sites/", "").replace("/data", "").trim());
                    basicDBObject.append("config", path.replace("sites/", "").replace("/data", "").trim());
                    listCategory.add(basicDBObject);
                }
            }
        }
        return listCategory;
    }
}
