package com.velronia.syncrify.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import network.FileNameUtil;

/**
 * One form post to the server that keeps the HTTP response code for the caller to report.
 */
final class WebRequest {

	private int responseCode = -1;

	/**
	 * Posts the parameters as a form and returns the answer as text. An error status surfaces as
	 * the IOException (FileNotFoundException for a missing page) of reading the answer, with the
	 * code kept.
	 */
	String post(String url, Map<String, String> params) throws IOException {
		HttpURLConnection connection = new FileNameUtil().post(url, params, 0);
		responseCode = connection.getResponseCode();
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	int getResponseCode() {
		return responseCode;
	}
}
