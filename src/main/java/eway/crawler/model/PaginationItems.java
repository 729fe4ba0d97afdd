/*
 * Holds one page's items and flags; checkLink reports whether any item's "link" string equals the
 * given link exactly.
 */
package eway.crawler.model;

import java.util.ArrayList;

public class PaginationItems {

	public ArrayList<Item> items = new ArrayList<Item>();
	public boolean hasNextPage = false;
	public boolean error = false;
	public boolean containsLink = false;

	public boolean checkLink(String link) {
		for (Item item : items) {
			if (item.getString("link").equals(link)) {
				return true;
			}
		}
		return false;
	}
}
