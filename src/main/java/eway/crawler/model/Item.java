/*
 * A BasicDBObject subtype used as a crawler record; it adds no members.
 */
package eway.crawler.model;

import com.mongodb.BasicDBObject;

public class Item extends BasicDBObject{
	
}
