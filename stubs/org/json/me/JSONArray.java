/*
 * Stand-in for org.json.me (JSON for Java ME), which no registry serves: hands the parsing on to
 * org.json and throws the checked JSONException of the ME API.
 */
package org.json.me;

public class JSONArray {
	private org.json.JSONArray json;

	public JSONArray(String source) throws JSONException {
		try {
			json = new org.json.JSONArray(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public int length() {
		return json.length();
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}
}
