/*
 * Fetches a URL's body as one UTF-8 string through readFeed, giving null for a status other than
 * 200 or for any exception, and always disconnects in the finally block.
 */
package ie.obledor.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the feed from its URL.
 */
public class DataImporter {

	/**
	 * Returns the body read from the URL, or null on any failure.
	 */
	public static String readFeed(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status but 200 returns null before the body is read; the finally block still
			// disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				// readLine strips line endings, so each line is joined again with '\n'; a body
				// that ends without a newline gains one.
				body.append(line).append('\n');
			}
			in.close();
			return body.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
