/*
 * Stand-in for the DB package's DBUtil, which no registry serves.
 */
package DB;

public class DBUtil {

	/**
	 * Closes a Connection, Statement or ResultSet; null and errors are ignored.
	 */
	public static void closeObject(Object obj) {
		if (obj instanceof AutoCloseable) {
			try {
				((AutoCloseable) obj).close();
			} catch (Exception e) {
			}
		}
	}
}
