/*
 * Wraps one HTTP POST to serverUrl plus path. send writes the body and opens the reply, and read
 * then pulls from it until it returns -1. read works only after send has returned 0, because only
 * then is input set. The session cookie and the last error are static and shared by every
 * connection in the program.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// one request to the server and its answer
public final class NetworkConnection {
	public static String serverUrl = null; // the descriptor's Server-URL
	public static String lastError = "";
	public static String jsessionId = null;

	public String path = null;
	public HttpConnection connection = null;
	public InputStream input = null;

	// posts data to the server; 0 when it answered 200
	public final int send(byte[] data) {
		try {
			connection = (HttpConnection) Connector.open(serverUrl + ((path == null) ? "" : path));
			connection.setRequestMethod(HttpConnection.POST);
			if (jsessionId != null)
				connection.setRequestProperty("Cookie", "JSESSIONID=" + jsessionId);
			OutputStream out = connection.openOutputStream();
			out.write(data);
			out.close();
			int rc = connection.getResponseCode();
			String cookie = connection.getHeaderField("Set-Cookie");
			if (cookie != null && cookie.startsWith("JSESSIONID=")) {
				int end = cookie.indexOf(';');
				// Skips the 11 characters of "JSESSIONID=" and stops at ';', so "JSESSIONID=ab12;
				// Path=/" gives ab12.
				jsessionId = cookie.substring(11, (end == -1) ? cookie.length() : end);
			}
			if (rc != HttpConnection.HTTP_OK) {
				lastError = "HTTP " + rc;
				// Any status other than 200 is returned as is, and input is left unopened.
				return rc;
			}
			input = connection.openInputStream();
			return 0;
		} catch (Exception e) {
			lastError = e.toString();
			return -1;
		}
	}

	// reads the answer; -1 at its end or on an error
	public final int read(byte[] buf, int off, int len) {
		try {
			int amt = input.read(buf, off, len);
			if (amt == -1)
				connection.close();
			return amt;
		} catch (Exception e) {
			lastError = e.toString();
			return -1;
		}
	}
}
