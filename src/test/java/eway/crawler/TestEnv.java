package eway.crawler;

import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.WriteConcern;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import stub.MongoStandIn;

/**
 * What the tests share: the Mongo stand-in on a free port, a fresh database for each caller, and
 * a local HTTP server on port 18080 that serves src/test/work/pages (the tests' working
 * directory). A query string becomes part of the file name: /a.html?offset=49 is
 * pages/a.html_offset_49. MySQL is the local MariaDB, root with an empty password.
 */
public class TestEnv {
	public static final int HTTP_PORT = 18080;
	public static final String SITE = "http://127.0.0.1:" + HTTP_PORT + "/";
	private static Mongo mongo;
	private static HttpServer http;
	private static int databases;

	public static synchronized DB newDB() throws Exception {
		if (mongo == null) {
			// Port 0 lets the server pick a free port; the driver connects to whichever port it
			// bound.
			mongo = new Mongo("127.0.0.1", MongoStandIn.start(0).getLocalAddress().getPort());
			// the tests read right after they write
			mongo.setWriteConcern(WriteConcern.ACKNOWLEDGED);
		}
		// Names run crawler1, crawler2, ..., so tests sharing one server never see each other's
		// data; synchronized keeps the counter unique across threads.
		return mongo.getDB("crawler" + (++databases));
	}

	public static synchronized HttpServer http() throws IOException {
		if (http == null) {
			// The port is fixed because SITE is built from it. If 18080 is taken, create throws.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
			http.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					String query = exchange.getRequestURI().getRawQuery();
					String path = exchange.getRequestURI().getPath()
							+ (query == null ? "" : "_" + query.replaceAll("[^A-Za-z0-9]+", "_"));
					// The path is relative to the working directory.
					File file = new File("pages" + path);
					// A missing file gives 404 with no body.
					respond(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath())
							: new byte[0]);
				}
			});
			// Without an executor, every request would run on the one dispatcher thread, so
			// concurrent workers would queue.
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
		}
		return http;
	}

	public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		// For sendResponseHeaders, -1 means no body, while 0 would mean a chunked body of any
		// length.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		// Closing the body stream ends the exchange.
		os.close();
	}

	/**
	 * Polls the condition until it holds; fails after the timeout.
	 */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked before the deadline, so it is always tried at least once, and
		// one that holds at the last poll passes.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}

	/**
	 * Makes the database anew from the schema file (a path under the project's sql/) with the
	 * mariadb client, and connects to it.
	 */
	public static Connection newMysql(String database, String schema) throws Exception {
		// Dropped first so tables left over from an earlier run cannot survive.
		mariadb(null, "-e", "DROP DATABASE IF EXISTS " + database + "; CREATE DATABASE " + database);
		// From the working directory src/test/work, ../../../ is the project root.
		mariadb(new File("../../../sql/" + schema), database);
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + database, "root", "");
	}

	private static void mariadb(File input, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("mariadb", "-uroot", "-h127.0.0.1", "--protocol=tcp"));
		command.addAll(Arrays.asList(args));
		// Errors go to the same stream so the failure message carries them. Reading that stream
		// fully before waitFor keeps the process from blocking on a full pipe.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (input != null) {
			builder.redirectInput(input);
		}
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		if (process.waitFor() != 0) {
			throw new IllegalStateException("mariadb failed: " + output);
		}
	}

	/**
	 * The first column of the first row, or null when there is no row.
	 */
	public static String value(Connection conn, String sql, Object... params) throws Exception {
		PreparedStatement statement = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters count from 1.
			statement.setObject(i + 1, params[i]);
		}
		ResultSet rs = statement.executeQuery();
		String value = rs.next() ? rs.getString(1) : null;
		// Closing the statement also closes its result set. Any rows after the first are ignored.
		statement.close();
		return value;
	}
}
