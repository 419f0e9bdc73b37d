package com.pelnobex.campusm.object;

import com.pelnobex.campusm.Dbg;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds the HttpURLConnections the app uses and opens them, following redirects that
 * HttpURLConnection does not follow by itself (from http to https and back).
 */
public class HttpClientGenerator {

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;
	private static final int MAX_REDIRECTS = 5;

	/**
	 * Creates an unconnected connection for the url with the given method; a POST connection is
	 * ready for its body to be written. Returns null when the url cannot be opened.
	 */
	public static HttpURLConnection getHttpURLConnection(String url, String method) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method);
			connection.setDoInput(true);
			if (method.equals("POST")) {
				connection.setDoOutput(true);
			}
			return connection;
		} catch (IOException e) {
			Dbg.e("HTTP", "Cannot open " + url + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Connects and returns the response stream. A redirect (3xx with a Location) is followed with
	 * a GET to the new address, also when it changes protocol.
	 */
	public static InputStream openConnectionCheckRedirects(HttpURLConnection connection) throws IOException {
		for (int i = 0; i < MAX_REDIRECTS; i++) {
			String cookie = connection.getRequestProperty("Cookie");
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (code < 300 || code >= 400 || location == null) {
				break;
			}
			URL target = new URL(connection.getURL(), location);
			Dbg.d("HTTP", "Redirect " + code + " to " + target);
			connection.disconnect();
			String fromHost = connection.getURL().getHost();
			connection = getHttpURLConnection(target.toString(), "GET");
			if (connection != null && cookie != null && target.getHost().equalsIgnoreCase(fromHost)) {
				connection.setRequestProperty("Cookie", cookie);
			}
		}
		return connection.getInputStream();
	}
}
