/*
 * Lists ConfigItem entries; lookup returns the first with an equal key (null matches null), else
 * null.
 */
package eway.crawler.model;

import java.util.ArrayList;

public class ConfigCollection extends ArrayList<ConfigItem>{	
	public ConfigItem getConfigItemByKey(String key){
		for (ConfigItem item: this){
			if (item.getKey() == null ? key == null : item.getKey().equals(key)){
				return item;
			}
		}
		return null;
	}
	
}
