/*
 * Exports categories as a single level: only catename becomes a root category term, and parentname
 * and subcatename are ignored. Its taxonomy id is saved under the subcategory key, the one the
 * inherited post export reads to file posts.
 */
package eway.crawler.export.site;

import DB.DBUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import eway.crawler.core.CommonStringutils;
import eway.crawler.export.WordPressExpoter;

import java.sql.Connection;

public class naungon extends WordPressExpoter {

	@Override
	protected void exportCate2Mysql(DBObject obj) throws Exception {

		Connection conn = null;

		try {

			conn = dBPool.getConnection((String) obj.get("site"));
			String cateName = (String) obj.get("catename");
			String slug = CommonStringutils.formatSlug(cateName);
			int[] info = export2Term(conn, cateName, slug, CATE_TAXONOMY_TYPE, 0);
			BasicDBObject updateObj = new BasicDBObject("time", System.currentTimeMillis()).append("status", "exported");

			System.out.println("Insert Category: " + cateName);

			// No category or parent id is saved, only this key.
			updateObj.append(SUBCATE_TERM_TAXONOMY_ID, info[1]);
			// update status category
			clCrawlerDataAccess.getCategoryCollection(collection_type).update(new BasicDBObject("_id", obj.get("_id")),
					new BasicDBObject("$set", updateObj), false, false);
		} finally {
			DBUtil.closeObject(conn);
		}
	}
}
