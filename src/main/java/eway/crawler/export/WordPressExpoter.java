/*
 * Copies crawled categories and posts from MongoDB into a per-site MySQL database through stored
 * procedures, then records each Mongo document's outcome in its status field. Categories must go
 * first: exportCate2Mysql creates up to three nested category terms and saves their term taxonomy
 * ids on the category document. exportPost2Mysql reads the subcategory id saved there to file the
 * post, then adds tags and a thumbnail and appends the post id to a local log. Each export takes a
 * connection from dBPool keyed by the document's site and closes it in finally.
 */
package eway.crawler.export;

import DB.DBUtil;
import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import eway.crawler.core.CommonStringutils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordPressExpoter extends BaseItemExporter {

	/**
	 * Relative file name, so it lands in the working directory; post ids are appended to it as
	 * "12,34," with no line breaks.
	 */
	protected static final String POST_EXPORTED_LOG = "exported_id.txt";

	protected final String CATE_TAXONOMY_TYPE = "category";

	protected final String TAG_TAXONOMY_TYPE = "post_tag";

	/**
	 * Keys written into the category document by exportCate2Mysql and read back by
	 * exportPost2Mysql.
	 */
	protected final String CATE_TERM_TAXONOMY_ID = "catetermtaxonomyid";

	protected final String SUBCATE_TERM_TAXONOMY_ID = "subcatetermtaxonomyid";

	protected final String PARENT_TERM_TAXONOMY_ID = "parentermtaxonomyid";

	/**
	 * <img[^>]*?src\s*=\s*["']([^'"]+?)["'].*?>
	 */
	static final String IMG_TAG = "<img[^>]*?src\\s*=\\s*[\"']([^'\"]+?)[\"'].*?>";

	@Override
	protected void exportCate2Mysql(DBObject obj) throws Exception {

		Connection conn = null;

		try {

			// The "site" value picks which MySQL database the terms go to.
			conn = dBPool.getConnection((String) obj.get("site"));
			String parentName = (String) obj.get("parentname");
			String slug = CommonStringutils.formatSlug(parentName);
			// The parent is created at the root (parent 0); info is {term id, term taxonomy id},
			// and the term id becomes the parent of the next level.
			int[] info = export2Term(conn, parentName, slug, CATE_TAXONOMY_TYPE, 0);
			BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis()).append("status", "exported")
					.append(PARENT_TERM_TAXONOMY_ID, info[1]);
			String cateName = (String) obj.get("catename");
			if (cateName != null) {
				System.out.println("Insert Category: " + cateName);
				slug = CommonStringutils.formatSlug(cateName);
				info = export2Term(conn, cateName, slug, CATE_TAXONOMY_TYPE, info[0]);
				updateObj.append(CATE_TERM_TAXONOMY_ID, info[1]);

			}
			String subCatename = (String) obj.get("subcatename");
			if (subCatename != null) {
				System.out.println("Insert SubCategory: " + subCatename);
				slug = CommonStringutils.formatSlug(subCatename);
				info = export2Term(conn, subCatename, slug, CATE_TAXONOMY_TYPE, info[0]);

			}
			// This is set even without a subcategory, so it then holds the deepest level created;
			// e.g. parentname and catename only gives the category's taxonomy id here, which posts
			// still read.
			updateObj.append(SUBCATE_TERM_TAXONOMY_ID, info[1]);
			// update status category
			clCrawlerDataAccess.getCategoryCollection(collection_type).update(new BasicDBObject("_id", obj.get("_id")),
					new BasicDBObject("$set", updateObj), false, false);
		} finally {
			DBUtil.closeObject(conn);
		}
	}

	@Override
	protected void exportPost2Mysql(DBObject obj) throws Exception {
		// get catetermtaxonomy
		DBObject query = new BasicDBObject("_id", obj.get("category")).append("status", "exported");
		// Matches only when the category has already been exported, so its term taxonomy ids
		// exist.
		DBCursor find = clCrawlerDataAccess.getCategoryCollection(collection_type).find(query);
		// A post whose category is not yet exported goes back to "done", to be retried after the
		// category export.
		if (find.hasNext()) {
			Connection conn = null;
			try {
				conn = dBPool.getConnection((String) obj.get("site"));
				DBObject category = find.next();
				System.out.println("subCateId: " + category.get(SUBCATE_TERM_TAXONOMY_ID));
				String title = (String) obj.get("message_title");
				String slug = CommonStringutils.formatSlug(title);
				// Per-site settings come from keys "<site>.guid", "<site>.site" and
				// "<site>.source".
				String guid = properties.getProperty((String) obj.get("site") + ".guid");
				System.out.println("Slug: " + slug);
				PostInsert post = new PostInsert();
				String content = (String) obj.get("message_content");
				// Relative "uploads/" paths become site-prefixed; replaceAll treats "$" and "\" in
				// the replacement specially.
				content = content.replaceAll("uploads/",
						properties.getProperty((String) obj.get("site") + ".site") + "uploads/");
				String source = properties.getProperty((String) obj.get("site") + ".source");
				// The configured source text goes after the whole content.
				if (source != null) {
					content += source;
				}
				String expert = (String) obj.get("message_intro");
				if (expert == null) {
					expert = "";
				}
				// The procedure fills post with the new id and whether the post already existed.
				insertPost(conn, content, expert, title, slug, guid,
						((Number) category.get(SUBCATE_TERM_TAXONOMY_ID)).intValue(), post);
				String status = "exported";
				// For an existing post, tags and thumbnail are skipped, but its id is still logged
				// below.
				if (post.isexist) {
					status = "EXIST";
				} else {
					String tag = (String) obj.get("message_tag");
					if (tag != null) {
						// Tags are split on commas without trimming; each becomes a root-level
						// post_tag term and is linked using its term id, info[0].
						String[] tags = tag.split(",");
						for (int i = 0; i < tags.length; i++) {
							int[] info = export2Term(conn, tags[i], CommonStringutils.formatSlug(tags[i]), TAG_TAXONOMY_TYPE,
									0);
							insertRelationShip(conn, post.posid, info[0]);
						}

					}
					insertImageThumb(conn, obj, post.posid);
				}

				BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis()).append("status", status)
						.append("postid", post.posid);
				clCrawlerDataAccess.getItemCollection(collection_type).update(new BasicDBObject("_id", obj.get("_id")),
						new BasicDBObject("$set", updateObj), false, false);
				writeToFile(POST_EXPORTED_LOG, post.posid + ",", true);
			} catch (Exception ex) {
				// Any failure is recorded on the document as status "error" with the message and
				// is not rethrown, so the caller goes on with the next item.
				BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis()).append("status", "error")
						.append("message", ex.getMessage());
				clCrawlerDataAccess.getItemCollection(collection_type).update(new BasicDBObject("_id", obj.get("_id")),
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
	 * Output holder for insertPost; posid stays -1 and isexist false until the procedure returns
	 * them.
	 */
	protected class PostInsert {
		public int posid = -1;

		public boolean isexist = false;

		public PostInsert() {
		}
	}

	/**
	 * Calls insertPost with six inputs and reads two outputs: the post id (7) and the exists flag
	 * (8).
	 */
	protected void insertPost(Connection conn, String content, String expert, String title, String slug, String guid,
			int subcatetermtaxonomy, PostInsert post) throws SQLException {
		CallableStatement cs = null;
		try {
			String sSql = "{call insertPost(?,?,?,?,?,?,?,?)}";
			cs = conn.prepareCall(sSql);
			cs.setString(1, content);
			cs.setString(2, expert);
			cs.setString(3, title);
			cs.setString(4, slug);
			cs.setString(5, guid);
			cs.setInt(6, subcatetermtaxonomy);
			cs.registerOutParameter(7, java.sql.Types.INTEGER);
			// is exist
			cs.registerOutParameter(8, java.sql.Types.BOOLEAN);
			cs.execute();
			post.posid = cs.getInt(7);
			post.isexist = cs.getBoolean(8);
		} finally {
			DBUtil.closeObject(cs);
		}
	}

	/**
	 * Uses message_thumnail if set, else the src of the first img tag in the content; with
	 * neither, it returns without touching MySQL.
	 */
	protected void insertImageThumb(Connection conn, DBObject obj, int postid) throws SQLException {
		CallableStatement cs = null;
		try {
			String src = (String) obj.get("message_thumnail");
			if (src == null || src.equals("")) {
				// get image in content
				src = (String) obj.get("message_content");
				// DOTALL lets a tag span lines; the lazy group stops the src at the first closing
				// quote.
				Pattern p = Pattern.compile(IMG_TAG,
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
				Matcher m = p.matcher(src);
				// start search
				if (m.find()) {
					src = m.group(1);
				} else {
					src = "";
				}
			}
			if (src.equals("")) {
				System.out.println("Deo thay anh thum: " + obj.get("link"));
				return;
			}
			// Title and slug come from the image file name, and the full src is stored as the
			// source.
			String title = getImageTitle(src);
			String slug = CommonStringutils.formatSlug(title);
			// (`title`,`slug`,`source`,`postid`)
			String sSql = "{call insertThumbnail(?,?,?,?)}";
			cs = conn.prepareCall(sSql);
			cs.setString(1, title);
			cs.setString(2, slug);
			cs.setString(3, src);
			cs.setInt(4, postid);
			cs.execute();
		} finally {
			DBUtil.closeObject(cs);
		}

	}

	/**
	 * Takes the file name after the last "/" up to the first image extension in it, e.g.
	 * "a/gifts/pic.jpg" gives "pic".
	 */
	protected String getImageTitle(String url) {
		String rs = "jpg";
		Pattern p = Pattern.compile("jpg|png|gif|bmp", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(url);
		// The extension search starts after the last slash; m.start() - 1 drops the dot, e.g.
		// "a/b/photo.png" gives substring(4, 9) = "photo"; with no extension the rest from the
		// slash, slash included, is returned.
		int pos1 = url.lastIndexOf("/");
		if (m.find(pos1 + 1)) {
			rs = url.substring(pos1 + 1, m.start() - 1);
		} else {
			rs = url.substring(pos1);
		}
		return rs;
	}

	/**
	 * Shared by categories and tags, told apart by type; parent 0 puts the term at the root.
	 */
	protected int[] export2Term(Connection conn, String cateName, String slug, String type, int parent) throws SQLException {
		// returns {term id, term taxonomy id}
		CallableStatement cs = null;
		int[] info = {0, 0};
		try {
			String sSql = "{call insertCategory(?,?,?,?,?,?)}";
			cs = conn.prepareCall(sSql);
			cs.setString(1, cateName);
			cs.setString(2, slug);
			cs.setInt(3, parent);
			cs.setString(4, type);
			cs.registerOutParameter(5, java.sql.Types.INTEGER);
			cs.registerOutParameter(6, java.sql.Types.INTEGER);
			cs.execute();
			info[0] = cs.getInt(5);
			info[1] = cs.getInt(6);
		} finally {
			DBUtil.closeObject(cs);
		}
		return info;

	}

	/**
	 * Links a post to a term through the insertRelationShip procedure.
	 */
	protected void insertRelationShip(Connection conn, int postid, int term_taxonomy_id) throws Exception {
		CallableStatement cs = null;

		try {
			String sSql = "{call insertRelationShip(?,?)}";
			cs = conn.prepareCall(sSql);
			cs.setInt(1, postid);
			cs.setInt(2, term_taxonomy_id);
			cs.execute();
		} finally {
			DBUtil.closeObject(cs);
		}
	}

	/**
	 * Encodes as UTF-8 and opens the file anew on each call, appending when append is true.
	 */
	protected void writeToFile(String fname, String data, boolean append) throws IOException {

		writeToFile(fname, data.getBytes("UTF-8"), append);
	}

	private void writeToFile(String fname, byte[] data, boolean append) throws IOException {
		FileOutputStream os = new FileOutputStream(fname, append);
		try {
			os.write(data);
		} finally {
			os.close();
		}

	}
}
