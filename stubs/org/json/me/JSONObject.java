/*
 * Stand-in for org.json.me (JSON for Java ME), which no registry serves: hands the parsing on to
 * org.json and throws the checked JSONException of the ME API.
 */
package org.json.me;

import java.util.Collections;
import java.util.Enumeration;

public class JSONObject {
	private org.json.JSONObject json;

	public JSONObject(String source) throws JSONException {
		try {
			json = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public Object get(String key) throws JSONException {
		try {
			return json.get(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * The text of any value: "null" for a JSON null, the JSON text of an object or array.
	 */
	public String getString(String key) throws JSONException {
		return String.valueOf(get(key));
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return new JSONArray(json.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public Enumeration keys() {
		return Collections.enumeration(json.keySet());
	}

	public static String quote(String string) {
		return org.json.JSONObject.quote(string);
	}
}
