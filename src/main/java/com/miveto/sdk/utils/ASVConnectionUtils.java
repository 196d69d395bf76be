/*
 * Checks a URL by sending one GET request and returning only the status code. The connection is
 * always disconnected afterwards, even when reading the code throws, and the body is never read.
 */
package com.miveto.sdk.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ASVConnectionUtils {

	/** Sends a GET of the url and returns the answer's status; throws when it can't be sent. */
	public static int doHttpUrlConnectionAction(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}
}
