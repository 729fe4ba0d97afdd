package eway.crawler;

import com.mongodb.DB;
import com.mongodb.Mongo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import stub.MongoStandIn;

/**
 * What the tests share: the Mongo stand-in on a free port, a fresh database for each caller, and
 * a local HTTP server on port 18080 that serves src/test/work/pages (the tests' working
 * directory). A query string becomes part of the file name: /a.html?offset=49 is
 * pages/a.html_offset_49.
 */
public class TestEnv {
	public static final int HTTP_PORT = 18080;
	public static final String SITE = "http://127.0.0.1:" + HTTP_PORT + "/";
	private static Mongo mongo;
	private static HttpServer http;
	private static int databases;

	public static synchronized DB newDB() throws Exception {
		if (mongo == null) {
			mongo = new Mongo("127.0.0.1", MongoStandIn.start(0).getLocalAddress().getPort());
		}
		return mongo.getDB("crawler" + (++databases));
	}

	public static synchronized HttpServer http() throws IOException {
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
			http.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					String query = exchange.getRequestURI().getRawQuery();
					String path = exchange.getRequestURI().getPath()
							+ (query == null ? "" : "_" + query.replaceAll("[^A-Za-z0-9]+", "_"));
					File file = new File("pages" + path);
					respond(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath())
							: new byte[0]);
				}
			});
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
		}
		return http;
	}

	public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/**
	 * Polls the condition until it holds; fails after the timeout.
	 */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}
}
