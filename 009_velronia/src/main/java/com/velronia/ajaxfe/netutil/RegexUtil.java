package com.velronia.ajaxfe.netutil;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.auth.DigestScheme;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.Credentials;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.TokenRegistry;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.file.FileMover;
import com.velronia.commons.util.file.NioFileMover;
import com.velronia.commons.util.file.RenameFileMover;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.SubnetMask;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.commons.util.regex.RegexMatchBounds;
import com.velronia.commons.util.regex.RegexSearchParam;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.RequestWorker;
import com.velronia.syncrify.contract.ProfileSyncManager;
import com.velronia.syncrify.contract.SyncManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

public class RegexUtil {

	/**
	 * Returns the category of the worker stored in the session, or "-" if there
	 * is no worker or its access level is not positive.
	 * 
	 * @param request
	 *            The http request
	 */
	public String getWorkerInfo(HttpServletRequest request) {

		RequestWorker worker = null;
		worker = (RequestWorker) request.getSession().getAttribute("Worker");
		if (worker == null) {
			return "-";
		}
		if (worker.getAccessLevel() <= 0) {
			return "-";
		} else {
			return worker.getCategory();
		}
	}

	public static void createRandomFile(File file, double sizeInMb) throws IOException {


		FileOutputStream fos = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        // One MB here is 1024 * 1024 bytes, so 1.5 MB gives 1572864 bytes.
        long sizeInt = (long) (sizeInMb * 1.048576E06);
        int randint = 0;
        byte[] b = new byte[4096];

        for(int i = 0; i < 4096; i++){
                // Values run from 0 to 249, and adding 1 makes every byte 1 to 250, never zero.
                randint = (int)(Math.random() * 250);
                b[i] = (byte)(randint + 1);
        }
        // Only whole 4096-byte blocks are written, so the size is rounded down. 1.5 MB gives 384
        // blocks, while 0.001 MB (1048 bytes) gives an empty file. Every block repeats the same
        // content.
        long loop = sizeInt / b.length;
        for(long cur = 0; cur < loop; cur++){
                bos.write(b);
        }

        bos.close();
	
	}
	
	public static byte[] toAsciiBytes(String data) {
		if (data == null) {
			throw new IllegalArgumentException("Parameter may not be null");
		}
		try {
			// Java requires every platform to support US-ASCII, so the fallback does not run in
			// practice.
			return data.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.net.httpclient",
					"Unsupported encoding: US-ASCII. System default encoding used");
			return data.getBytes();
		}
	}

	public static String decodeAscii(final byte[] array, final int offset, final int length) {
		if (array == null) {
			throw new IllegalArgumentException("Parameter may not be null");
		}
		try {
			return new String(array, offset, length, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.net.httpclient",
					"Unsupported encoding: US-ASCII. System default encoding used");
			return new String(array, offset, length);
		}
	}

	/**
	 * Encodes the given string as ISO-8859-1; the charset argument is not used.
	 */
	public static byte[] toLatin1Bytes(String data, String charset) {
		if (data == null) {
			throw new IllegalArgumentException("Parameter may not be null");
		}
		String latin1 = "ISO-8859-1";
		try {
			return data.getBytes(latin1);
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.net.httpclient", "Unsupported encoding: " + latin1
					+ ". HTTP default encoding used");
			try {
				return data.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e2) {
				LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.net.httpclient",
						"Unsupported encoding: ISO-8859-1. System encoding used");
				return data.getBytes();
			}
		}
	}

	public static String decodeAsciiStrict(byte[] array, int offset, int length) {
		if (array == null) {
			throw new IllegalArgumentException("Parameter may not be null");
		}
		try {
			return new String(array, offset, length, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			// US-ASCII is a required charset, so this is not expected to happen.
			throw new RuntimeException("HttpClient requires ASCII support");
		}
	}

	public static String readHttpLine(InputStream is) throws IOException {
		LoggingFW.log(LoggingFW.DEBUG, "com.velronia.commons.net.httpclient.HttpParser", "enter HttpParser.readLine()");
		InputStream myins = is;
		LoggingFW.log(LoggingFW.DEBUG, "com.velronia.commons.net.httpclient.HttpParser", "enter HttpParser.readRawLine()");

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int ch;
		// Reading one byte at a time leaves everything after the line feed in the stream for the
		// next reader.
		while ((ch = myins.read()) >= 0) {
			buf.write(ch);
			if (ch == '\n') { // be generous, accept a naked linefeed
				break;
			}
		}

		// Null is returned only when the stream ends before any byte. A blank line comes back as
		// an empty string.
		if (buf.size() == 0) {
			return null;
		}

		byte[] rawdata = null;
		rawdata = buf.toByteArray();
		int len = rawdata.length;
		int offset = 0;
		// strip CR and LF from output
		if (len > 0) {
			// A trailing "\r\n" or a bare "\n" is stripped, but a lone trailing "\r" is kept.
			// "Host: x\r\n" (9 bytes) gives the 7 characters "Host: x".
			if (rawdata[len - 1] == '\n') {
				offset++;
				if (len > 1) {
					if (rawdata[len - 2] == '\r') {
						offset++;
					}
				}
			}
		}
		return decodeAscii(rawdata, 0, len - offset);
	}

	public static Header[] parseHeaders(final InputStream is) throws IOException {
		LoggingFW.log(LoggingFW.DEBUG, "com.velronia.commons.net.httpclient.HttpParser",
				"enter HeaderParser.parseHeaders(HttpConnection, HeaderGroup)");

		ArrayList headers = new ArrayList();
		String name = null;
		StringBuffer value = null;
		for (;;) {
			String line = readHttpLine(is);
			// A blank line or the end of the stream ends the header block.
			if ((line == null) || (line.length() < 1)) {
				break;
			}
			// Parse the header name and value
			// Check for folded headers first
			// Detect LWS-char see HTTP/1.0 or HTTP/1.1 Section 2.2
			// discussion on folded headers
			if ((line.charAt(0) == ' ') || (line.charAt(0) == '\t')) {
				// we have continuation folded header, so append value
				if (value != null) {
					// Continuation lines that come before any header are dropped because no value
					// exists yet.
					value.append(' ');
					value.append(line.trim());
				}
			} else {
				// make sure we save the previous name, value pair
				if (name != null) {
					// A header is stored only when the next non-continuation line starts, since
					// later lines may still fold into it. Headers with duplicate names are kept as
					// separate entries, in order.
					headers.add(new Header(name, value.toString()));
				}
				// Otherwise we should have normal HTTP header line
				// Parse the header name and value
				int colon = line.indexOf(":");
				if (colon < 0) {
					throw new HttpException("Unable to parse header: " + line);
				}
				name = line.substring(0, colon).trim();
				value = new StringBuffer(line.substring(colon + 1).trim());
			}
		}
		// make sure we save the last name,value pair
		if (name != null) {
			headers.add(new Header(name, value.toString()));
		}

		return (Header[]) headers.toArray(new Header[headers.size()]);
	}

	/**
	 * Parses the given challenge string and extracts the scheme identifier.
	 * 
	 * @param challenge
	 *            the challenge string
	 * @return The scheme identifier
	 */
	public static String parseAuthScheme(String challenge) throws MalformedChallengeException {
		if (challenge == null) {
			throw new IllegalArgumentException("Challenge may not be null");
		}
		// The scheme is the text before the first space, lowercased. "Digest realm=x" gives
		// "digest". A leading space gives an empty scheme, which is rejected.
		int idx = challenge.indexOf(' ');
		String s = null;
		if (idx == -1) {
			s = challenge;
		} else {
			s = challenge.substring(0, idx);
		}
		if (s.equals("")) {
			throw new MalformedChallengeException("Invalid challenge: " + challenge);
		}
		return s.toLowerCase();
	}

	public static Map parseAuthParams(String challenge) throws MalformedChallengeException {
		if (challenge == null) {
			throw new IllegalArgumentException("Challenge may not be null");
		}
		// Parameters start after the first space, so a challenge that is only a scheme name is
		// rejected here.
		int idx = challenge.indexOf(' ');
		if (idx == -1) {
			throw new MalformedChallengeException("Invalid challenge: " + challenge);
		}
		HashMap map = new HashMap();
		int length = challenge.length();
		String name = null;
		String value = null;
		boolean parsingName = true;
		boolean doneKeyValPair = false;
		boolean insideQuotes = false;
		StringBuffer buffer = new StringBuffer();
		// Moves past the space that ends the scheme name.
		idx++;
		while (idx < length) {
			char ch = challenge.charAt(idx++);
			if (parsingName) {
				if (ch == '=') {
					name = buffer.toString().trim();
					parsingName = false;
					buffer.setLength(0);
				} else if (ch == ',') {
					name = buffer.toString().trim();
					value = null;
					doneKeyValPair = true;
					buffer.setLength(0);
				} else {
					buffer.append(ch);
				}
				// A name at the very end of the input with no '=' is stored with a null value.
				if (idx == length) {
					name = buffer.toString().trim();
					value = null;
					doneKeyValPair = true;
				}
			} else {
				if (!insideQuotes) {
					if (ch == ',') {
						value = buffer.toString().trim();
						doneKeyValPair = true;
						buffer.setLength(0);
					} else if (buffer.length() == 0) {
						if (!((ch == ' ') || (ch == '\t') || (ch == '\n') || (ch == '\r'))) {
							buffer.append(ch);
							if (ch == '\"') {
								insideQuotes = true;
							}
						}
					} else {
						buffer.append(ch);
					}
				} else {
					buffer.append(ch);
					if (ch == '\"') {
						insideQuotes = false;
					}
				}
				if (idx == length) {
					value = buffer.toString().trim();
					doneKeyValPair = true;
				}
			}
			if (doneKeyValPair) {
				if ((name == null) || (name.equals(""))) {
					throw new MalformedChallengeException("Invalid challenge: " + challenge);
				}
				// Surrounding quotes are removed only when the value is longer than one character
				// and starts and ends with a quote. A lone quote is kept.
				if ((value != null) && (value.length() > 1)) {
					if ((value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"')) {
						value = value.substring(1, value.length() - 1);
					}
				}
				// Keys are lowercased. When a parameter name repeats, the later value replaces the
				// earlier one.
				map.put(name.toLowerCase(), value);
				parsingName = true;
				doneKeyValPair = false;
			}
		}
		return map;
	}

	public static AuthScheme selectAuthScheme(Header[] challenges)
			throws MalformedChallengeException {
		LoggingFW.log(LoggingFW.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator",
				"enter HttpAuthenticator.selectAuthScheme(Header[])");

		if (challenges == null) {
			throw new IllegalArgumentException("Array of challenges may not be null");
		}
		if (challenges.length == 0) {
			throw new IllegalArgumentException("Array of challenges may not be empty");
		}
		// Keyed by scheme, so when several headers name the same scheme the last one wins.
		HashMap map = new HashMap(challenges.length);
		for (int i = 0; i < challenges.length; i++) {
			Header header = challenges[i];
			String s = header.getValue();
			String challenge = parseAuthScheme(s);
			map.put(challenge, s);
		}
		// Preference is NTLM, then Digest, then Basic, regardless of the order of the headers.
		String challenge = (String) map.get("ntlm");
		if (challenge != null) {
			return new NTLMScheme(challenge);
		}
		challenge = (String) map.get("digest");
		if (challenge != null) {
			return new DigestScheme(challenge);
		}

		challenge = (String) map.get("basic");
		if (challenge != null) {
			return new BasicScheme(challenge);
		}
		// When only unknown schemes are offered, this is not a MalformedChallengeException.
		throw new UnsupportedOperationException("Authentication scheme(s) not supported: " + map.toString());
	}

	private static boolean applyBasicAuth(HttpMethod method, HttpConnection conn, HttpState state, boolean proxy)
			throws AuthenticationException {
		if (method == null) {
			throw new IllegalArgumentException("HTTP method may not be null");
		}
		if (state == null) {
			throw new IllegalArgumentException("HTTP state may not be null");
		}
		String host = null;
		if (conn != null) {
			if (proxy) {
				host = conn.getProxyHost();
			} else {
				host = conn.getHost();
			}
		}
		Credentials credentials = null;
		if (proxy) {
			// Credentials are looked up with a null realm. The host is null when no connection is
			// given.
			credentials = state.getProxyCredentials(null, host);
		} else {
			credentials = state.getCredentials(null, host);
		}
		if (credentials == null) {
			return false;
		} else {
			if (credentials instanceof UsernamePasswordCredentials) {
				String authstring = BasicScheme.authenticate((UsernamePasswordCredentials) credentials);
				if (authstring != null) {
					method.setRequestHeader((proxy ? "Proxy-Authorization" : "Authorization"),
							authstring);
					return true;
				} else {
					return false;
				}
			} else {
				// Credentials of another type raise an exception instead of returning false.
				throw new AuthenticationException("Credentials cannot be used for basic authentication: "
						+ credentials.toString());
			}
		}
	}

	public static boolean authenticateDefault(HttpMethod method, HttpConnection conn, HttpState state)
			throws AuthenticationException {
		LoggingFW.log(LoggingFW.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator",
				"enter HttpAuthenticator.authenticateDefault(HttpMethod, HttpConnection, HttpState)");
		return applyBasicAuth(method, conn, state, false);
	}

	public static boolean authenticateProxyDefault(HttpMethod method, HttpConnection conn, HttpState state)
			throws AuthenticationException {
		LoggingFW.log(LoggingFW.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator",
				"enter HttpAuthenticator.authenticateProxyDefault(HttpMethod, HttpState)");
		return applyBasicAuth(method, conn, state, true);
	}

	private static boolean applyAuthScheme(AuthScheme authscheme, HttpMethod method,
			HttpConnection conn, HttpState state, boolean proxy) throws AuthenticationException {
		if (authscheme == null) {
			throw new IllegalArgumentException("Authentication scheme may not be null");
		}
		if (method == null) {
			throw new IllegalArgumentException("HTTP method may not be null");
		}
		if (state == null) {
			throw new IllegalArgumentException("HTTP state may not be null");
		}
		String host = null;
		if (conn != null) {
			if (proxy) {
				host = conn.getProxyHost();
			} else {
				// For the target, the virtual host takes precedence over the connection host. For
				// a proxy, the proxy host is used. With no connection the host stays null.
				host = conn.getVirtualHost();
				if (host == null) {
					host = conn.getHost();
				}
			}
		}
		String realm = authscheme.getRealm();
		if (LoggingFW.isDebugEnabled("com.velronia.commons.net.httpclient.auth.HttpAuthenticator")) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Authenticating with the ");
			if (realm == null) {
				buffer.append("default");
			} else {
				buffer.append('\'');
				buffer.append(realm);
				buffer.append('\'');
			}
			buffer.append(" authentication realm at ");
			buffer.append(host);
			LoggingFW.log(LoggingFW.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator",
					buffer.toString());
		}
		// The realm falls back to the host only after the debug message, so the log still reports
		// the default realm.
		if (realm == null) {
			realm = host;
		}
		Credentials credentials = null;
		if (proxy) {
			credentials = state.getProxyCredentials(realm, host);
		} else {
			credentials = state.getCredentials(realm, host);
		}
		// Unlike the Basic path, missing credentials raise an exception here instead of returning
		// false.
		if (credentials == null) {
			throw new AuthenticationException("No credentials available for the '" + authscheme.getRealm() + "'"
					+ " authentication realm at " + host);
		}
		String authstring = authscheme.authenticate(credentials, method.getName(), method
				.getPath());
		if (authstring != null) {
			method.setRequestHeader(proxy ? "Proxy-Authorization" : "Authorization", authstring);
			return true;
		} else {
			return false;
		}
	}

	public static boolean authenticate(AuthScheme authscheme, HttpMethod method, HttpConnection conn,
			HttpState state) throws AuthenticationException {
		LoggingFW.log(LoggingFW.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator",
				"enter HttpAuthenticator.authenticate(AuthScheme, HttpMethod, HttpConnection, HttpState)");
		return applyAuthScheme(authscheme, method, conn, state, false);
	}

	public static boolean authenticateProxy(AuthScheme authscheme, HttpMethod method, HttpConnection conn,
			HttpState state) throws AuthenticationException {
		LoggingFW.log(LoggingFW.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator",
				"enter HttpAuthenticator.authenticateProxy(AuthScheme, HttpMethod, HttpState)");
		return applyAuthScheme(authscheme, method, conn, state, true);
	}

	/**
	 * Sleeps the current thread when the transfer rate so far exceeds the
	 * required bandwidth.
	 */
	public static void throttleBandwidth(int RequiredBandwidthInKBPS, long transferredSoFar, long startTime) {
		long actualTimeElapsed = (System.currentTimeMillis() - startTime);
		// Returning here avoids dividing by a zero elapsed time.
		if (actualTimeElapsed == 0) {
			return;
		}
		// The rate is in KB per millisecond, and multiplying by 1000 gives KB per second. For
		// example, 204800 bytes in 1000 ms is 0.2 KB/ms, or 200 KB/s. Against a limit of 100, that
		// sleeps 100 ms.
		double actualKBPS = ((transferredSoFar / (double) (1024)) / (double) actualTimeElapsed);

		if (LoggingFW.isDebugEnabled("BandwidthThrottler")) {
			LoggingFW.log(LoggingFW.DEBUG, "BandwidthThrottler", "RequiredBandwidthInKBPS = " + RequiredBandwidthInKBPS
					+ ", transferredSoFar = " + transferredSoFar + ", startTime: " + startTime + ", actualKBPS = "
					+ (actualKBPS * 1000) + ", timeElapsed = " + actualTimeElapsed);
		}

		if ((actualKBPS * 1000) > RequiredBandwidthInKBPS) {
			long PauseFor = (long) ((actualKBPS * 1000) - RequiredBandwidthInKBPS);

			LoggingFW.log(LoggingFW.DEBUG, "BandwidthThrottler", "Will sleep for: " + PauseFor + ", actualKBPS = "
					+ (actualKBPS * 1000) + ", required: " + RequiredBandwidthInKBPS);

			try {
				if (PauseFor <= 0) {
					return;
				}
				// An interrupt ends the pause early and is not rethrown.
				Thread.sleep(PauseFor);
			} catch (InterruptedException ie) {
			}
		}
	}

	public static byte[] intToBytes(int i) {
		byte[] b = new byte[4];
		// Big-endian order: 0x01020304 gives {1, 2, 3, 4}. After the cast to byte, >>> and >> give
		// the same result.
		b[0] = (byte) (i >>> 24);
		b[1] = (byte) (i >> 16);
		b[2] = (byte) (i >> 8);
		b[3] = (byte) (i);
		return b;
	}

	public static byte[] longToBytes(long l) {
		byte[] b = new byte[8];
		// Big-endian, eight bytes, most significant first.
		b[0] = (byte) ((l >> 56) & 0xFF);
		b[1] = (byte) ((l >> 48) & 0xFF);
		b[2] = (byte) ((l >> 40) & 0xFF);
		b[3] = (byte) ((l >> 32) & 0xFF);
		b[4] = (byte) ((l >> 24) & 0xFF);
		b[5] = (byte) ((l >> 16) & 0xFF);
		b[6] = (byte) ((l >> 8) & 0xFF);
		b[7] = (byte) ((l) & 0xFF);
		return b;
	}

	public static String[] getLocalAddresses(boolean ignoreLoopback, boolean ignoreDown, boolean ignorePointToPoint, int IPv) {

		List list = new ArrayList(10);
		NetworkInterface interf = null;
		InetAddress address = null;
		Enumeration e;
		Enumeration e2;

		try {
			e = NetworkInterface.getNetworkInterfaces();

			while (e.hasMoreElements()) {
				interf = (NetworkInterface) e.nextElement();
				e2 = interf.getInetAddresses();

				// The filters skip the whole interface with all its addresses.
				if (interf.isLoopback() && ignoreLoopback) {
					continue;
				}
				if (!interf.isUp() && ignoreDown) {
					continue;
				}
				if (interf.isPointToPoint() && ignorePointToPoint) {
					continue;
				}

				while (e2.hasMoreElements()) {
					address = (InetAddress) e2.nextElement();
					// An IPv of 1 keeps only IPv4 addresses, 2 keeps only IPv6, and any other
					// value keeps all. The continue skips the unfiltered add below.
					if (IPv == 1) {
						if (address instanceof Inet4Address)
							list.add(address.getHostAddress());
						continue;
					}

					if (IPv == 2) {
						if (address instanceof Inet6Address)
							list.add(address.getHostAddress());
						continue;
					}

					list.add(address.getHostAddress());
				}
			}
		} catch (SocketException se) {
			// Enumeration failure returns null rather than a partial list.
			return null;
		}
		return (String[]) list.toArray(new String[1]);
	}

	/**
	 * Retrieves the default gateways of the installed adapters, using
	 * "ipconfig" on Windows and "netstat -rn" on Linux and Mac OS.
	 * 
	 * @return List Defgateway address
	 */
	public static List getDefaultGateways() {
		// Any other operating system gives an empty list.
		if (OsDetector.isWindows()) {
			return getGatewaysFromIpconfig();
		} else if (OsDetector.isLinux()) {
			return getGatewaysFromNetstat();
		} else if (OsDetector.isMacOs()) {
			return getGatewaysFromNetstat();
		} else {
			return new ArrayList(1);
		}
	}

	/**
	 * Parses the output of "netstat -rn" and collects the gateway column of
	 * default routes.
	 */
	private static List getGatewaysFromNetstat() {

		ProcessRunner runner = new ProcessRunner();
		StringBuffer out = new StringBuffer();
		int exitCode = -1;

		exitCode = runner.run(new String[] { "netstat", "-rn" }, out, null);
		// A negative exit code or no output gives an empty list. Any other exit code is still
		// parsed.
		if (exitCode < 0 || out.length() == 0) {
			return new ArrayList(1);
		}
		List list = new ArrayList();

		LineNumberReader reader = new LineNumberReader(new StringReader(out.toString()));
		String line;
		// Once the reader is exhausted, the break ends the loop. After a logged exception, reading
		// resumes at the reader's current position.
		while (true) {
			try {
				while ((line = reader.readLine()) != null) {
					if (line.toLowerCase().indexOf("default") >= 0 || line.indexOf("0.0.0.0") >= 0) {
						TokenList tokens = new TokenList(line, " ");
						if (GenericUtils.isIpv4Address(tokens.getToken(1))) {
							if (!tokens.getToken(1).equals("0.0.0.0")) {
								list.add(tokens.getToken(1));
							}
						}
					}
				}
				break;

			} catch (Exception ex) {
				LoggingFW.log(LoggingFW.ERROR, "HostInfo", "Unable to extract default gateway on Windows. " + ex.getMessage());
			}
		}
		return list;
	}

	private static List getGatewaysFromIpconfig() {

		ProcessRunner runner = new ProcessRunner();
		StringBuffer out = new StringBuffer();
		int exitCode = -1;

		exitCode = runner.run("ipconfig", out, null);
		if (exitCode < 0 || out.length() == 0) {
			return new ArrayList(1);
		}
		List list = new ArrayList();
		LineNumberReader reader = new LineNumberReader(new StringReader(out.toString()));
		String line;

		while (true) {
			try {
				while ((line = reader.readLine()) != null) {
					if (line.toLowerCase().indexOf("default gateway") >= 0) {
						int n = line.indexOf(':');
						if (n > 0) {
							// The text after the first colon is taken, so an adapter with a blank
							// gateway adds an empty string.
							list.add(line.substring(n + 1).trim());
						}
					}
				}
				break;

			} catch (Exception ex) {
				LoggingFW.log(LoggingFW.ERROR, "HostInfo", "Unable to extract default gateway on Windows. " + ex.getMessage());
			}
		}
		return list;
	}

	/** Reads back the big-endian int written by intToBytes. */
	public static int bytesToInt(byte[] b) {
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	/** Reads back the big-endian long written by longToBytes. */
	public static long bytesToLong(byte[] b) {
		long l = 0;
		for (int i = 0; i < 8; i++) {
			l = (l << 8) | (b[i] & 0xFF);
		}
		return l;
	}

	/**
	 * Try to identify the first non-loopback IPv4 address.
	 */
	public static String getLocalIpAddress() {

		String ar[] = getLocalAddresses(true, true, true, 1); // IPv4 addresses
		if (ar == null) {
			return "127.0.0.1";
		}
		for (int i = 0; i < ar.length; i++) {
			if (GenericUtils.isIpv4Address(ar[i])) {
				return ar[i];
			}
		}
		return "127.0.0.1";
	}

	/**
	 * Returns the host name of the local machine. Returns an empty string
	 * upon error
	 */
	public static String getHostName2(boolean logError) {
		try {
			InetAddress l = InetAddress.getLocalHost();
			return l.getHostName();
		} catch (Exception ex) {
			if (logError) {
				LoggingFW.log(LoggingFW.ERROR, "HostInfo", "Unable to get retrieve machine's host name from the OS. "
						+ ex.getMessage());
			}
		}
		// Any failure gives an empty string.
		return "";
	}

	public static InetAddress getLoopbackAddress() {
		try {
			// A numeric literal is parsed without a name lookup. Null is returned only if that
			// fails.
			return InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException uhe) {
			LoggingFW.log(LoggingFW.ERROR, "HostInfo", "Wierd - Loopbackup IP 127.0.0.1 cannot be resolved. " + uhe.getMessage());
		}
		return null;
	}

	/**
	 * Returns the subnet masks of all non-loopback interface addresses.
	 */
	public static List getSubnetMasks() {
		List list = new ArrayList();

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
					if (!interfaceAddress.getAddress().isLoopbackAddress()) {
						short prefix = interfaceAddress.getNetworkPrefixLength();
						SubnetMask sm = new SubnetMask();
						String mask = sm.getNetmask(prefix).trim();
						if (GenericUtils.isIpv4Address(mask) && !mask.equals("0.0.0.0")) {
							list.add(sm.getNetmask(prefix));
						}
					}
				}
			}
		} catch (Exception ex) {
			LoggingFW.log(LoggingFW.ERROR, "HostInfo", "Unable to compute subnet mask. " + ex.getMessage());
		}

		return list;
	}

	/**
	 * Returns true if the given IP address is the local address
	 */
	public static boolean isLocalAddress(String IP) {
		if (IP == null || IP.trim().length() <= 0) {
			return false;
		}
		// startsWith also matches IPv6 loopback text with a scope suffix such as "%1".
		if (IP.equals("127.0.0.1") || IP.startsWith("0:0:0:0:0:0:0:1")) {
			return true;
		}
		String ar[] = getLocalAddresses(false, false, false, 0);
		if (ar == null) {
			return false;
		}
		for (int i = 0; i < ar.length; i++) {
			// Addresses are compared as exact text, so a differently written form of the same
			// address does not match.
			if (ar[i].equals(IP)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return A FileMover implementation based on the current JVM being used.
	 *         For Java 7 and beyond, it will create NioFileMover. For Java 6 and
	 *         earlier it will create RenameFileMover
	 */
	public static FileMover createPlatformAdapter() {
		if (isModernJvm()) {
			return new NioFileMover();
		} else {
			return new RenameFileMover();
		}
	}

	/**
	 * @return Return false if the JVM is 1.6 or less and true otherwise
	 */
	public static boolean isModernJvm() {
		String version = System.getProperty("java.specification.version");
		// Only 1.3 to 1.6 count as old. Any other value, such as "1.8" or "11", counts as modern.
		if (version.equals("1.6") || version.equals("1.5") || version.equals("1.4") || version.equals("1.3")) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isSuccessStatus(int response) {
		// Only 2xx codes count as success.
		if (response >= 200 && response < 300) {
			return true;
		} else {
			return false;
		}
	}



	public static String extractRegexMatch(String document, String sPattern) {
		String token = TokenRegistry.getInstance().createToken("Regex Extract - " + sPattern, false);
		// The group argument has no effect on findMatch.
		String matchedValue = findMatch(document, sPattern, 1);
		TokenRegistry.getInstance().removeToken(token);
		return matchedValue;
	}

	/**
	 * Returns the text of the first case-insensitive match of the regular
	 * expression in the document, or an empty string if there is none or the
	 * expression is invalid. The group argument is not used.
	 */
	public static String findMatch(String document, String regex, int group) {
		Pattern p = null;
		Matcher matcher = null;
		try {
			p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			matcher = p.matcher(document);
			if (!matcher.find()) {
				return "";
			}
			// The whole match is returned, not a group. An empty match is indistinguishable from
			// no match.
			return document.substring(matcher.start(), matcher.end());
		} catch (PatternSyntaxException e) {
			LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex
					+ "' is not a valid regular expression");
			return "";
		}
	}

	/**
	 * Returns the first match of the regular expression in the text, or null when there is none.
	 */
	public static String firstMatch(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group() : null;
	}

	/**
	 * Adds a RegexMatch for each match of the regular expression in the text, in document order.
	 * @return the number of matches added
	 */
	public static int findMatches(String text, String regex, List matches) {
		Matcher m = Pattern.compile(regex).matcher(text);
		int count = 0;
		while (m.find()) {
			matches.add(new com.velronia.commons.util.regex.RegexMatch(m.start(), m.end(), m.group()));
			count++;
		}
		return count;
	}

	/**
	 * Returns true when the regular expression is found anywhere in the text,
	 * ignoring case unless caseSensitive is set; false for an invalid expression.
	 */
	public static boolean matches(String text, String regex, boolean caseSensitive) {
		try {
			return Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher(text).find();
		} catch (PatternSyntaxException e) {
			LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex
					+ "' is not a valid regular expression");
			return false;
		}
	}

	/**
	 * Applies the regular expression of the first search parameter to the
	 * document, picks the requested hit and group, and records the position of
	 * the hit in the given matcher info.
	 * 
	 * @param document
	 *            The content that is to be searched
	 * @param searchParamArray
	 *            A list of RegexSearchParam items.
	 * @param info
	 *            Receives the start and end of the selected hit.
	 */
	public static String extractWithParams(String document, RegexSearchParam searchParamArray[], RegexMatchBounds info) {
		String s;
		int i = 0;
		int currentLevel = -1;
		String regex = "";
		List creationList = new ArrayList();

		// only the first search parameter is evaluated
		while (i <= 0) {
			regex = searchParamArray[i].getRegexString();
			if (regex == null || regex.length() == 0) {
				// if there is no regular expression, exit
				break;
			}
			currentLevel = i;
			creationList.clear();
			// An invalid expression returns -1 and ends up in the same empty result as no hits.
			int numberOfHits = findAllMatches(document, regex, creationList);
			if (numberOfHits <= 0) {
				// if there are no hits, exit
				return "";
			}
			int hitNumber = searchParamArray[i].getInstanceNumber();
			int selectedGroup = searchParamArray[i].getGroupNumber();
			// The hit number is 1-based and capped at the number of hits. With 3 hits and a hit
			// number of 5, the third hit is used.
			if (numberOfHits >= hitNumber)
				numberOfHits = hitNumber;
			RegexMatch regExMatch = (RegexMatch) creationList.get(numberOfHits - 1);
			if (regExMatch.getGroupCount() == 0) {
				// The document is replaced by the chosen text, so any later search would run on
				// that text and not on the original document.
				document = regExMatch.getText();
			} else if (regExMatch.getGroupCount() < selectedGroup) {
				// fewer groups than selected, take the last one
				document = regExMatch.getGroup(regExMatch.getGroupCount() - 1);
			} else {
				document = regExMatch.getGroup(selectedGroup - 1);
				// else if selected group exists take selected group
			}
			// Start and end are those of the whole hit in the searched document, not of the chosen
			// group. They are set only when at least one hit is found.
			info.setStart(regExMatch.getStart());
			info.setEnd(regExMatch.getEnd());
			i++;
		}

		// A currentLevel of -1 means the first parameter had no regular expression, so the result
		// is empty.
		if (currentLevel != -1) {
			s = document;
		} else {
			s = "";
		}
		return s;
	}

	/**
	 * Returns true if find() was successful and false otherwise
	 */
	
	public static boolean regexSearch(String document, String sPattern, boolean bCaseSensitive) {
		String token = TokenRegistry.getInstance().createToken("Regex.Search(2) - " + sPattern, false);
		Pattern p = null;
		Matcher matcher = null;

		try {
			if (bCaseSensitive) {
				p = Pattern.compile(sPattern, 0);
			} else {
				p = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE);
			}
			matcher = p.matcher(document);
			return matcher.find();
		} catch (PatternSyntaxException e) {
			LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.util.regex.MatchingEngine", "'" + sPattern + "' is not a valid regular expression");
			return false;
		} finally {
			// The token is removed even when the pattern fails to compile.
			TokenRegistry.getInstance().removeToken(token);
		}
	}

	/**
	 * Finds all of the regex matches from the given data. For every match, a new
	 * RegexMatch element is created and all of them are added to the list that
	 * is provided as input.
	 * 
	 * @param document
	 *            The document to be searched
	 * @param sPattern
	 *            Regular expression that will be used to search
	 * @param list
	 *            List in which RegexMatch elements are added
	 * @return Total number of matches, or -1 if the expression is invalid
	 */
	public static int findAllMatches(String document, String sPattern, List list) {

		int count = 0;

		String token = TokenRegistry.getInstance().createToken("Regex.Search(3) - " + sPattern, false);
		Pattern p = null;
		Matcher matcher = null;

		try {
			p = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE);
			matcher = p.matcher(document);
			// Matches are appended to whatever the list already holds. The count covers only this
			// call.
			while (matcher.find()) {
				RegexMatch regexMatch = new RegexMatch(matcher.start(), matcher.end(), document.substring(matcher.start(), matcher.end()));
				// Stored groups are matcher.group(0) through matcher.group(groupCount - 1), so the
				// first stored group is the whole match. For the pattern "(a)(b)" on "ab" the
				// stored groups are "ab" and "a". A pattern without groups stores none.
				for (int i = 0; i < matcher.groupCount(); i++) {
					regexMatch.addGroup(matcher.group(i));
				}
				list.add(regexMatch);
				count++;
			}
		} catch (PatternSyntaxException e) {
			LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.util.regex.MatchingEngine", "'" + sPattern + "' is not a valid regular expression");
			return -1;
		} finally {
			TokenRegistry.getInstance().removeToken(token);
		}

		return count;
	}

	/**
	 * Stores the help link in the request and enables the HTML preview.
	 */
	public static void setHelpLink(HttpServletRequest request, String newLink) {
		request.setAttribute("helpLink", newLink);
		request.setAttribute("showHtmlPreview", "true");
	}

	/**
	 * Stores the name of the tip file the page shows beside its form.
	 */
	public static void setTip(HttpServletRequest request, String tipFile) {
		request.setAttribute("tipFile", tipFile);
	}

	/**
	 * Returns true if the directory is a valid path name
	 */
	public static boolean isValidPath(String dirName) {
		try {
			File file = new File(dirName);
			// Only the name is checked. The path need not exist.
			file.getCanonicalFile();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}


	public static SyncManager createSyncManager() {
		// A blank setting falls back to ProfileSyncManager. The class needs an accessible
		// no-argument constructor.
		String className = AppConfig.getInstance().getStringValue("SyncManager");
		if (className == null || className.trim().length() == 0) {
			className = ProfileSyncManager.class.getName();
		}
		try {
			return (SyncManager) Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			LoggingFW.log(LoggingFW.ERROR, "com.velronia.syncrify.util.SyncManagerFactory", "Unable to load SyncManager. " + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(LoggingFW.ERROR, "com.velronia.syncrify.util.SyncManagerFactory", "Unable to load SyncManager. " + e.getMessage());
		} catch (ClassNotFoundException e) {
			LoggingFW.log(LoggingFW.ERROR, "com.velronia.syncrify.util.SyncManagerFactory", "Unable to load SyncManager. " + e.getMessage());
		}
		// Callers receive null when the class cannot be loaded or created.
		return null;
	}

	/**
	 * <p>
	 * Splits the provided text into an array, using a String containing the
	 * separator. No separators are included in the result. If more than one
	 * separator is supplied, ANY ONE will be used.
	 * </p>
	 * 
	 * <pre>
	 * splitTokens(null, *)         = null
	 * splitTokens(&quot;&quot;, *)           = []
	 * splitTokens(&quot;abc def&quot;, null) = [&quot;abc&quot;, &quot;def&quot;]
	 * splitTokens(&quot;abc def&quot;, &quot; &quot;)  = [&quot;abc&quot;, &quot;def&quot;]
	 * splitTokens(&quot;abc  def&quot;, &quot; &quot;) = [&quot;abc&quot;, &quot;def&quot;]
	 * splitTokens(&quot;ab:cd:ef&quot;, &quot;:&quot;) = [&quot;ab&quot;, &quot;cd&quot;, &quot;ef&quot;]
	 * splitTokens(&quot;ab :cd : ef&quot;, &quot;:&quot;) = [&quot;ab &quot;, &quot;cd &quot;, &quot; ef&quot;]
	 * </pre>
	 * 
	 * @param str
	 *            the String to parse, may be null
	 * @return an array of parsed Strings, <code>null</code> if null String
	 *         input
	 */
	public static String[] splitTokens(String str, String separatorChar) {
		if (str == null) {
			return null;
		}

		int length = str.length();
		if (length == 0) {
			return org.apache.commons.lang.ArrayUtils.EMPTY_STRING_ARRAY;
		}

		List list = new ArrayList();
		int i = 0, start = 0;
		boolean match = false;
		// Since max is -1 and sizePlus1 starts at 1, the count never reaches max and the number of
		// tokens is unlimited.
		int max = -1;
		int sizePlus1 = 1;

		if (separatorChar == null) {
			// Null separator means use whitespace
			while (i < length) {
				if (Character.isWhitespace(str.charAt(i))) {
					if (match) {
						if (sizePlus1++ == max) {
							i = length;
						}
						list.add(str.substring(start, i));
						match = false;
					}
					start = ++i;
					continue;
				}
				match = true;
				i++;
			}
		} else if (separatorChar.length() == 1) {
			// Optimise 1 character case
			char sep = separatorChar.charAt(0);

			while (i < length) {
				// Adjacent separators produce no empty tokens.
				if (str.charAt(i) == sep) {
					if (match) {
						if (sizePlus1++ == max) {
							i = length;
						}
						list.add(str.substring(start, i));
						match = false;
					}
					start = ++i;
					continue;
				}
				match = true;
				i++;
			}
		} else {
			// any character of the separator string splits
			while (i < length) {
				if (separatorChar.indexOf(str.charAt(i)) >= 0) {
					if (match) {
						if (sizePlus1++ == max) {
							i = length;
						}
						list.add(str.substring(start, i));
						match = false;
					}
					start = ++i;
					continue;
				}
				match = true;
				i++;
			}
		}
		// The text after the last separator becomes the final token.
		if (match) {
			list.add(str.substring(start, i));
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Whether an SMTP reply code means success (2xx).
	 */
	public static boolean isPositiveReply(int replyCode) {
		return replyCode >= 200 && replyCode < 300;
	}
}
