/*
 * Exports posts for one site with the base flow, but takes the slug from the link instead of the
 * title. It also leaves the content as stored, with no uploads rewrite or source suffix, and
 * exports no tags. Category export stays as in WordPressExpoter.
 */
package eway.crawler.export.site;

import DB.DBUtil;
import DB.Util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import eway.crawler.core.CommonStringutils;
import eway.crawler.export.WordPressExpoter;

import java.sql.Connection;

public class caythuocdangian extends WordPressExpoter {

	@Override
	protected void exportPost2Mysql(DBObject obj) throws Exception {
		// get catetermtaxonomy
		DBObject query = new BasicDBObject("_id", obj.get("category")).append("status", "exported");
		DBCursor find = clCrawlerDataAccess.getCategoryCollection(collection_type).find(query);
		if (find.hasNext()) {
			Connection conn = null;
			try {
				conn = dBPool.getConnection((String) obj.get("site"));
				DBObject category = find.next();
				System.out.println("subCateId: " + category.get(SUBCATE_TERM_TAXONOMY_ID));
				String title = (String) obj.get("message_title");
				String slug = (String) obj.get("link");
				// take the path segment before the last /
				int indextP = slug.lastIndexOf("/");
				slug = slug.substring(0, indextP);
				slug = slug.substring(slug.lastIndexOf("/"), slug.length());
				slug = CommonStringutils.formatSlug(slug);
				String guid = properties.getProperty((String) obj.get("site") + ".guid");
				System.out.println("Slug: " + slug);
				PostInsert post = new PostInsert();
				String content = (String) obj.get("message_content");
				String expert = (String) obj.get("message_intro");
				if(expert == null)
					expert = "";
				BasicDBObject updateObj = null;
				insertPost(conn, content, expert, title, slug, guid, ((Number) category.get(SUBCATE_TERM_TAXONOMY_ID)).intValue(), post);
				// A thumbnail is added only for a new post; an existing one is marked "EXIST" and
				// still logged.
				if(!post.isexist)
				{
					insertImageThumb(conn, obj, post.posid);
					updateObj = new BasicDBObject("time", System.currentTimeMillis()).append("status", "exported").append("postid",
							post.posid);
				}else
				{
					updateObj = new BasicDBObject("time", System.currentTimeMillis()).append("status", "EXIST").append("postid",
							post.posid);
				}
				clCrawlerDataAccess.getItemCollection(collection_type).update(new BasicDBObject("_id", obj.get("_id")),
						new BasicDBObject("$set", updateObj), false, false);
				writeToFile(POST_EXPORTED_LOG, post.posid + ",", true);
			} catch (Exception ex) {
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
}
