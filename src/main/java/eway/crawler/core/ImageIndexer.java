/*
 * Runs an endless worker loop that downloads queued image records from the image collection chosen
 * by collection_type and saves each image to disk. run claims one record at a time through
 * dequeImages, which marks it downloading in the same atomic step. downloadImage then fetches the
 * URL, writes the file and marks the record done. Any exception marks both the image and the item
 * whose _id is the image's product field as error. setProperties must be called before run,
 * because downloadImage reads the per-site base folder from properties.
 */
package eway.crawler.core;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class ImageIndexer extends DBCrawlerCollection implements Runnable {

	CrawlerDataAccess crawlerDataAccess;
	Properties properties;
	public ImageIndexer(DB db) {
		crawlerDataAccess = new CrawlerDataAccess(db);
		crawlerDataAccess.initColletion();
	}

	public void run() {

		// Never exits. An empty queue sleeps 15 minutes before asking again. A successful download
		// pauses 3 seconds, while a failed one goes straight to the next claim.
		while (true) {
			DBObject image = dequeImages();
			if (image == null) {
				System.out.println("Cho de dop nay: @@");
				waitTime(15 * 60 * 1000);
			}
			else
			{
				try {
					downloadImage(image);
					waitTime(3 * 1000);
					System.out.println("Wait --------> 3s");
				} catch (Exception e) {

					// The same error state is written to the image, matched by its _id, and to the
					// item matched by the image's product field. Both updates pass false, false,
					// so neither upserts nor changes more than one document.
					BasicDBObject stateError = new BasicDBObject("time",
							System.currentTimeMillis()).append("status", "error").append("exception",
							e.getMessage());
					
					crawlerDataAccess.getImageCollection(collection_type).update(
							new BasicDBObject("_id", image.get("_id")),
							new BasicDBObject("$set", stateError), false, false);

					
					crawlerDataAccess.getItemCollection(collection_type).update(
							new BasicDBObject("_id", image.get("product")),
							new BasicDBObject("$set", stateError), false, false);
					
					e.printStackTrace();
				}
			}// end else


		}

	}


	/**
	 * findAndModify takes the oldest running image, sorted by time ascending, whose time is more
	 * than five minutes old. In the same step it sets that image to downloading with the current
	 * time, so concurrent workers do not get the same record.
	 */
	private DBObject dequeImages() {

		BasicDBObject whereQuery = new BasicDBObject("status",
				"running").append("time",
				new BasicDBObject("$lt", getTargetTime()));
		BasicDBObject sortQuery = new BasicDBObject("time", 1);
		BasicDBObject updateQuery = new BasicDBObject("$set",
				new BasicDBObject("time", System.currentTimeMillis()).append(
						"status", "downloading"));

		DBObject image = crawlerDataAccess.getImageCollection(collection_type).findAndModify(
				whereQuery, sortQuery, updateQuery);

		if (image != null) {
			return image;
		}
		return null;
	}

	/**
	 * Cho cu moi lan phai cao
	 */
	private long getTargetTime() {
		// This is 300000 ms, so a record stamped at time t qualifies only once the current time
		// exceeds t + 300000.
		return System.currentTimeMillis() - 5 * 60 * 1000;
	}
	
	
	public void waitTime(long time)
	{
		// An interrupt only cuts the sleep short. It is swallowed and the caller's loop carries
		// on.
		try {
			Thread.sleep(time);
		} catch (InterruptedException ex) {
		}
	}
	

	private void downloadImage(DBObject item) throws Exception {
		// The base folder is looked up under the key <site>.image, and the record's folder and
		// imageName are appended to it.
		String PRE_FOLDER = properties.getProperty((String)item.get("site") +".image");
		String imageUrl = (String) item.get("src");
		imageUrl = imageUrl.replaceAll(" ", "%20");
		imageUrl = imageUrl.replaceAll("\\/\\.\\.","");
		String folder = (String) item.get("folder");
		// An empty folder string throws here, and run catches it and records the error.
		char endFolder = folder.charAt(folder.length() - 1);
		if (endFolder != '/') {
			folder = folder + '/';
		}
		String imageName = (String) item.get("imageName");
		// Rejects a folder or imageName with a ".." segment when split on / or \, so "a/../b" is
		// rejected while "a..b" passes. A null imageName passes this check.
		if (hasParentSegment(folder) || hasParentSegment(imageName)) {
			throw new IllegalArgumentException("Invalid image path: " + folder + imageName);
		}

		File f = new File(PRE_FOLDER + folder);
		if (!f.exists()) {
			f.mkdirs();
		}
		// Recursively gives the folder to www-data. The "--" ends chown's options, so a folder
		// starting with '-' is read as a path. The started process is not waited on.
		Runtime.getRuntime().exec(new String[] { "chown", "-R", "www-data:www-data", "--",
				PRE_FOLDER + folder });
		URLConnection urlConnection = new URL(imageUrl).openConnection();
		urlConnection
				.addRequestProperty(
						"User-Agent",
						"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36");
		urlConnection.setReadTimeout(10000);
		urlConnection.setConnectTimeout(10000);

		InputStream is = urlConnection.getInputStream();
		File file = new File(PRE_FOLDER + folder + imageName);
		OutputStream os;
		try {
			// If the file cannot be opened, the input stream is closed here, because the finally
			// block below has not yet been entered.
			os = new FileOutputStream(file);
		} catch (IOException e) {
			is.close();
			throw e;
		}

		try {
			// Copies in 2048-byte chunks until read returns -1, and the finally block closes both
			// streams even if a write fails.
			byte[] b = new byte[2048];
			int length;

			while ((length = is.read(b)) != -1) {

				os.write(b, 0, length);
			}
			System.out.println("Download i--> " + imageName + " To "
					+ PRE_FOLDER + folder);

		} finally {
			is.close();
			os.close();
		}
		
		
		// Only the image record is marked done here; the product item is updated only on failure.
		BasicDBObject stateDone = new BasicDBObject("time",
				System.currentTimeMillis()).append("status", "done");

		crawlerDataAccess.getImageCollection(collection_type).update(
				new BasicDBObject("_id", item.get("_id")),
				new BasicDBObject("$set", stateDone), false, false);

	}


	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

}
