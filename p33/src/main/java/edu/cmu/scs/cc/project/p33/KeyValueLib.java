/*
 * Static helpers send HTTP requests to key-value and time servers on port 8080 and turn the reply
 * body into a result. PUT and GET build query URLs with UTF-8-encoded parameters and hand them to
 * URLHandler, which returns the whole body or throws IOException on any status but 200. PUT also
 * sleeps before the request and after a successful store. GETTIME forwards the request's payload
 * parameter and parses the reply as a long.
 */
package edu.cmu.scs.cc.project.p33;

import io.vertx.ext.web.RoutingContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class KeyValueLib {
	
	public static HashMap<String, Integer> dataCenters = new HashMap<String, Integer>();

	private static String encodeParam(String param) throws IOException {
		// A null parameter stays null, so String.format writes the text "null" into the URL.
		return param == null ? null : URLEncoder.encode(param, "UTF-8");
	}

	private static String URLHandler(String urlString) throws IOException {
		StringBuilder sb = new StringBuilder();
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (conn.getResponseCode() != 200) {
			String message = conn.getResponseMessage();
			conn.disconnect();
			throw new IOException(message);
		}

		// Buffer the result into a string
		BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

		String line;
		try {
			while ((line = rd.readLine()) != null) {
				// Lines are joined without separators, so line breaks in the body are lost.
				sb.append(line);
			}
		} finally {
			rd.close();
			conn.disconnect();
		}
		return sb.toString();
	}
	
	// Fixed delay, independent of the data center and the request type
	private static void emulateDelay(String DNS, int type) {
		try {
			Thread.sleep(10);
		} catch (InterruptedException ie) {}
	}

	public static void PUT(String dataCenter, String key, String value) throws IOException {
		emulateDelay(dataCenter,1);
		String urlString = String.format("http://%s:8080/put?key=%s&value=%s", dataCenter, encodeParam(key), encodeParam(value));
		String response = URLHandler(urlString);
		// Any reply other than exactly "stored" throws, and the second delay is skipped.
		if (response.equals("stored")) {
			emulateDelay(dataCenter,1);
			return;
		}
		throw new IOException("An error occured with the Datacenters.");
	}

	public static String GET(String dataCenter, String key) throws IOException {
		String urlString = String.format("http://%s:8080/get?key=%s", dataCenter, encodeParam(key));
		return URLHandler(urlString);
	}

	public static Long GETTIME(String trueTimeServer, RoutingContext context) throws IOException {
		String payload = context.request().getParam("payload");
		String urlString = String.format("http://%s:8080/getTime?payload=%s", trueTimeServer, encodeParam(payload));
		// Without a payload the query string is left off instead of sending "payload=null".
		if (payload == null) {
			urlString = String.format("http://%s:8080/getTime", trueTimeServer);
		}
		try {
			return Long.parseLong(URLHandler(urlString));
		} catch (NumberFormatException e) {}
		// -1 marks a body that is not a whole number, while HTTP errors still escape as
		// IOException.
		return -1L;
	}

}
