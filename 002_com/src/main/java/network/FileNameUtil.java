package network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velronia.common.listener.ProgressListener;

import fileops.FileOperations;
import fileops.NioFileOperations;

/**
 * HTTP requests to the server (through the configured proxy, keeping the server's session) and
 * facts about the local machine's network and file names. Subclasses supply the proxy settings and
 * may rewrite the URLs of the requests.
 */
public class FileNameUtil {

	/** The session cookie the server handed out, sent back with every later request */
	private String sessionId;

	public FileNameUtil() {
	}

	public FileNameUtil(String sessionId) {
		this.sessionId = sessionId;
	}

	public final String getSessionId() {
		return sessionId;
	}

	/**
	 * Opens a connection for a request.
	 * @param url the URL, passed through resolveRedirectedUrl first
	 * @param reqType 1 for a binary body, 2 for a form; other values set no content type
	 */
	public HttpURLConnection openConnection(String url, int reqType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(resolveRedirectedUrl(url)).openConnection();
		String proxyHost = getProxyHost();
		if (proxyHost != null && proxyHost.trim().length() > 0) {
			String user = getProxyUser();
			String pwd = getProxyPassword();
			if (user != null && user.length() > 0 && pwd != null && pwd.length() > 0) {
				String credentials = Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes());
				conn.setRequestProperty("Proxy-Authorization", "Basic " + credentials);
			}
		}
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		if (sessionId != null && sessionId.length() > 0) conn.setRequestProperty("Cookie", sessionId);
		if (reqType == 1) {
			conn.setRequestProperty("Content-Type", "application/octet-stream");
		} else if (reqType == 2) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		}
		return conn;
	}

	protected String getProxyHost() {
		return System.getProperty("http.proxyHost", "");
	}

	protected String getProxyUser() {
		return System.getProperty("http.proxyUser", "");
	}

	protected String getProxyPassword() {
		return System.getProperty("http.proxyPassword", "");
	}

	/**
	 * @return the URL to send a request to; by default the given one
	 */
	public String resolveRedirectedUrl(String url) {
		return url;
	}

	private HttpURLConnection sendForm(String url, Map<String, String> params, int timeout) throws IOException {
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (data.length() > 0) data.append('&');
			data.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = openConnection(url, 2);
		if (timeout > 0) conn.setReadTimeout(timeout);
		OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		out.write(data.toString());
		out.close();
		return conn;
	}

	private void keepSession(HttpURLConnection conn) {
		String cookie = conn.getHeaderField("Set-Cookie");
		if (cookie == null) return;
		Matcher m = Pattern.compile("JSESSIONID=[^ ;]*", Pattern.CASE_INSENSITIVE).matcher(cookie);
		if (m.find()) sessionId = m.group();
	}

	private static String readText(InputStream in, String charset) throws IOException {
		Reader r = charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset);
		try {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			while ((n = r.read(buffer)) != -1) sb.append(buffer, 0, n);
			return sb.toString();
		} finally {
			r.close();
		}
	}

	/**
	 * Posts the parameters as a form and returns the response as text in the given charset.
	 */
	public final String postForm(String url, Map<String, String> params, String charset) throws IOException {
		HttpURLConnection conn = sendForm(url, params, 0);
		String answer = readText(conn.getInputStream(), charset);
		keepSession(conn);
		return answer;
	}

	public final String post(String url, Map<String, String> params) throws IOException {
		return postForm(url, params, null);
	}

	public final String post(String url, Map<String, String> params, String charset) throws IOException {
		return postForm(url, params, charset);
	}

	/**
	 * Posts the parameters as a form, waiting at most <i>timeout</i> ms for the answer, and returns
	 * the response as text in the given charset.
	 */
	public final String post(String url, Map<String, String> params, String charset, int timeout) throws IOException {
		HttpURLConnection conn = sendForm(url, params, timeout);
		String answer = readText(conn.getInputStream(), charset);
		keepSession(conn);
		return answer;
	}

	/**
	 * Posts the parameters as a form, waiting at most <i>timeout</i> ms for the answer.
	 * @return the connection, from which the caller reads the response
	 */
	public final HttpURLConnection post(String url, Map<String, String> params, int timeout) throws IOException {
		return sendForm(url, params, timeout);
	}

	/**
	 * Posts the parameters as a form and returns the response's bytes.
	 */
	public final byte[] postForBytes(String url, Map<String, String> params, int timeout) throws IOException {
		HttpURLConnection conn = sendForm(url, params, timeout);
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			keepSession(conn);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Sends an empty request and returns the response as text.
	 */
	public final String fetch(String url) throws IOException {
		HttpURLConnection conn = openConnection(url, 3);
		conn.getOutputStream().close();
		return readText(conn.getInputStream(), null);
	}

	private static long copyToFile(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
		long total = conn.getContentLengthLong();
		InputStream in = conn.getInputStream();
		FileOutputStream out = new FileOutputStream(file);
		long copied = 0;
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				copied += n;
				if (listener != null && total > 0) listener.onProgress((int) (copied * 100 / total));
			}
		} finally {
			out.close();
			in.close();
		}
		return copied;
	}

	/**
	 * Saves the response to a request for the URL in the file.
	 * @return true when the file was written
	 */
	public final boolean download(File file, String url) throws IOException {
		HttpURLConnection conn = openConnection(url, 3);
		conn.getOutputStream().close();
		copyToFile(conn, file, null);
		return file.exists();
	}

	/**
	 * Posts the parameters as a form and saves the response in the file.
	 * @return true when the file was written
	 */
	public final boolean download(File file, String url, Map<String, String> params, int timeout) throws IOException {
		copyToFile(sendForm(url, params, timeout), file, null);
		return file.exists();
	}

	/**
	 * Saves the response to a request for the URL in the file, reporting the percentage received.
	 * @return false, with the reason added to error, when the download failed
	 */
	public final boolean download(File file, String url, StringBuffer error, ProgressListener listener) {
		try {
			HttpURLConnection conn = openConnection(url, 3);
			conn.getOutputStream().close();
			copyToFile(conn, file, listener);
			return true;
		} catch (IOException e) {
			file.delete();
			error.append(e.getMessage());
			return false;
		}
	}

	/**
	 * Writes the int as four bytes, high byte first.
	 */
	public static void writeInt(OutputStream out, int value) throws IOException {
		out.write((value >>> 24) & 0xFF);
		out.write((value >>> 16) & 0xFF);
		out.write((value >>> 8) & 0xFF);
		out.write(value & 0xFF);
	}

	/**
	 * @return the machine's host name, or "" when it can't be had
	 */
	public static String getHostName(boolean logErrors) {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			if (logErrors) System.err.println("Unable to retrieve the machine's host name. " + e.getMessage());
			return "";
		}
	}

	/**
	 * The addresses of the network interfaces.
	 * @param skipLoopback leave out loopback interfaces
	 * @param skipDown leave out interfaces that are not up
	 * @param skipPointToPoint leave out point-to-point interfaces
	 * @param family 1 for IPv4 only, 2 for IPv6 only, else both
	 */
	public static String[] getIpAddresses(boolean skipLoopback, boolean skipDown, boolean skipPointToPoint, int family) {
		List<String> answer = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
				NetworkInterface ni = e.nextElement();
				if ((skipLoopback && ni.isLoopback()) || (skipDown && !ni.isUp()) || (skipPointToPoint && ni.isPointToPoint())) continue;
				for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements();) {
					InetAddress ia = a.nextElement();
					boolean v4 = ia instanceof Inet4Address;
					if (family == 1 && !v4 || family == 2 && v4) continue;
					answer.add(ia.getHostAddress());
				}
			}
		} catch (SocketException e) {
		}
		return answer.toArray(new String[0]);
	}

	/**
	 * @return the first IPv4 address of an interface that is up, or 127.0.0.1
	 */
	public static String getPrimaryIpAddress() {
		String[] addresses = getIpAddresses(true, true, true, 1);
		return addresses.length > 0 ? addresses[0] : "127.0.0.1";
	}

	/**
	 * @return the broadcast address of the first IPv4 network that is up, or 255.255.255.255
	 */
	public static InetAddress getBroadcastAddress() throws IOException {
		for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
			NetworkInterface ni = e.nextElement();
			if (ni.isLoopback() || !ni.isUp()) continue;
			for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
				if (ia.getBroadcast() != null) return ia.getBroadcast();
			}
		}
		return InetAddress.getByName("255.255.255.255");
	}

	/**
	 * @return true for the folder-view files that the desktop writes by itself
	 */
	public static boolean isIgnoredFile(String name) {
		return name != null && (name.equalsIgnoreCase(".DS_Store") || name.equalsIgnoreCase("desktop.ini")
				|| name.equalsIgnoreCase("Thumbs.db"));
	}

	/**
	 * @return the path with each / or \ replaced by this platform's separator
	 */
	public static String normalizePath(String path) {
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * @return the file operations of this platform
	 */
	public static FileOperations getFileOperations() {
		return new NioFileOperations();
	}
}
