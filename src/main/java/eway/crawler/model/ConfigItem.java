package eway.crawler.model;

/**
 * One key=value line of a config file.
 */
public class ConfigItem {
	private String key;
	private String value;

	/**
	 * There are no setters, so an item is replaced, never edited.
	 */
	public ConfigItem(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
