package eway.crawler.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;

/**
 * Fetches pages over HTTP and parses their HTML into W3C documents without namespaces, so that
 * plain XPaths such as //div[@class='x'] match. One browser per crawler: it remembers the last
 * page fetched as the base for getFulUrl.
 */
public class Browser {
	private static final String GOOGLE_CACHE = "http://webcache.googleusercontent.com/search?q=cache:";
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36";
	private String baseUrl;

	public Document getDocument(String url) throws IOException {
		return getDocument(url, false);
	}

	/**
	 * With useCache the page is read through Google's web cache; the base stays the url.
	 */
	public Document getDocument(String url, boolean useCache) throws IOException {
		// The connection opens before baseUrl changes, so a failed open leaves the previous page
		// as the base.
		InputStream is = openConnection(useCache ? GOOGLE_CACHE + url : url).getInputStream();
		try {
			// Set before parsing, so a parse failure still moves the base. With the cache,
			// relative links still resolve against the site, not the cache.
			baseUrl = url;
			// A null charset lets Jsoup take it from a byte order mark or meta tag, falling back
			// to UTF-8.
			return toW3c(Jsoup.parse(is, null, url));
		} finally {
			is.close();
		}
	}

	public Document getDocument(Reader html) throws IOException {
		// Parsing a reader leaves baseUrl untouched.
		return toW3c(Jsoup.parse(IOUtils.toString(html)));
	}

	/**
	 * The link resolved against the last page fetched; an absolute link comes back as it is.
	 */
	public String getFulUrl(String link) {
		if (baseUrl == null) {
			return link;
		}
		try {
			return new URL(new URL(baseUrl), link).toString();
		} catch (MalformedURLException e) {
			return link;
		}
	}

	/**
	 * POSTs param, a ready "a=1&b=2" string, to api as a form body and returns the response body.
	 */
	public String getHTTPResponse(String api, String param) throws IOException {
		URLConnection connection = openConnection(api);
		// Output turns the HTTP request into a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = connection.getOutputStream();
		try {
			// The caller must have URL-encoded the values already; the string is sent as it is.
			os.write(param.getBytes("UTF-8"));
		} finally {
			os.close();
		}
		InputStream is = connection.getInputStream();
		try {
			// The body is decoded as UTF-8 whatever the response header says.
			return IOUtils.toString(is, "UTF-8");
		} finally {
			is.close();
		}
	}

	private URLConnection openConnection(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.addRequestProperty("User-Agent", USER_AGENT);
		// Connect and read each time out after 10 seconds, which throws an IOException.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		return connection;
	}

	private Document toW3c(org.jsoup.nodes.Document document) {
		return new W3CDom().namespaceAware(false).fromJsoup(document);
	}
}
