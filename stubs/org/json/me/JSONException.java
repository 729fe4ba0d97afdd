/*
 * Stand-in for org.json.me (JSON for Java ME), which no registry serves: the checked exception.
 */
package org.json.me;

public class JSONException extends Exception {

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
