package com.velronia.commons.net.httpclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import b.ProgressListener;

import com.velronia.commons.exception.VelroniaException;

/**
 * Downloads a URL over HTTP(S): either in one call to a file, or step by step (open, check the
 * status, read the stream, close).
 */
public final class HttpDownloader {

	private final int timeout;
	private HttpURLConnection connection;
	private InputStream input;

	/**
	 * @param timeout	Connect and read time-out, in milliseconds
	 */
	public HttpDownloader(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Connects to the URL and reads the reply's status and headers.
	 * @throws VelroniaException	when the URL is not valid (code 1)
	 */
	public final void open(String url) throws VelroniaException, IOException {
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
		} catch (MalformedURLException | ClassCastException e) {
			throw new VelroniaException("Invalid URL: " + url, 1);
		}
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setInstanceFollowRedirects(true);
		connection.connect();
	}

	public final int getStatusCode() throws IOException {
		return connection.getResponseCode();
	}

	/** @return The length the server announced, -1 when it gave none */
	public final int getContentLength() {
		return connection.getContentLength();
	}

	public final InputStream getInputStream() throws IOException {
		if (input == null)
			input = connection.getInputStream();
		return input;
	}

	public final void close() {
		try {
			if (input != null)
				input.close();
		} catch (IOException e) {
			// Nothing more is read from it.
		}
		if (connection != null)
			connection.disconnect();
	}

	/**
	 * Downloads the URL to the file.
	 * @return true when the server answered 2xx and the whole reply was saved
	 */
	public static boolean download(File target, String url) {
		return downloadFile(target, url, null, null);
	}

	/** Same as {@link #download(File, String)}. */
	public static boolean download(String targetPath, String url) {
		return downloadFile(new File(targetPath), url, null, null);
	}

	/** Same as {@link #download(File, String)}. */
	public static boolean downloadFile(File target, String url) {
		return downloadFile(target, url, null, null);
	}

	/**
	 * Downloads the URL to the file.
	 * @param error		Gets the reason when the download fails, may be null
	 * @param listener	Told the bytes read so far and the announced length, may be null
	 * @return			true when the server answered 2xx and the whole reply was saved
	 */
	public static boolean downloadFile(File target, String url, StringBuffer error, ProgressListener listener) {
		HttpDownloader d = new HttpDownloader(60000);
		try {
			d.open(url);
			int status = d.getStatusCode();
			if (status < 200 || status >= 300) {
				if (error != null)
					error.append("Server returned a ").append(status).append(" code for response");
				return false;
			}
			long total = d.getContentLength();
			long done = 0;
			byte[] buf = new byte[8192];
			int n;
			try (InputStream in = new BufferedInputStream(d.getInputStream());
					OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					if (listener != null)
						listener.onProgress(done, total);
				}
			}
			if (total > 0 && done < total) {
				if (error != null)
					error.append("Download of ").append(url).append(" ended after ").append(done).append(" of ").append(total).append(" bytes");
				target.delete();
				return false;
			}
			return true;
		} catch (VelroniaException | IOException e) {
			if (error != null)
				error.append(e.getMessage());
			target.delete();
			return false;
		} finally {
			d.close();
		}
	}
}
