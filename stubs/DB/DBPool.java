/*
 * Stand-in for the DB package's connection pool, which no registry serves: it reads the
 * connection settings of each named database from dbpool.cfg in the working directory and
 * connects through MariaDB Connector/J. No pooling: each call opens a new connection.
 */
package DB;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DBPool {
	public static final String CONFIG_FILE = "dbpool.cfg";
	private static Properties settings = new Properties();

	/**
	 * Reads <name>.url, <name>.user and <name>.password lines.
	 */
	public static void ConfigDB() {
		try {
			FileInputStream in = new FileInputStream(CONFIG_FILE);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Connection getConnection(String name) throws SQLException {
		String url = settings.getProperty(name + ".url");
		if (url == null) {
			throw new SQLException("No database set for " + name + " in " + CONFIG_FILE);
		}
		return DriverManager.getConnection(url, settings.getProperty(name + ".user"),
				settings.getProperty(name + ".password", ""));
	}
}
