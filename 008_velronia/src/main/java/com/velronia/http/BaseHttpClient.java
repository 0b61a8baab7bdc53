package com.velronia.http;

import com.velronia.archive.DigestUtils;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeException;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.BasicScheme;
import org.apache.commons.httpclient.auth.DigestScheme;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.commons.httpclient.auth.NTLMScheme;
import com.velronia.archive.Base64;
import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.TokenRegistry;
import com.velronia.fileattr.FileAttributeHandler;
import com.velronia.fileattr.NullFileAttributeHandler;
import com.velronia.fileattr.OwnerFileAttributeHandler;
import com.velronia.logging.ActivityLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BaseHttpClient
{
	private String sessionCookie;

	public final boolean downloadToFile(File file, String url) throws IOException
	{
		HttpExchange exchange = openRequest(url);
		try {
			return streamResponseToFile(file, exchange, null, false);
		} finally {
			exchange.close();
		}
	}
	
	private boolean streamResponseToFile(File file, HttpExchange exchange, CancellationToken token, boolean append) throws IOException {
		// Any non-2xx status returns false before the file is opened, so no file is created or
		// truncated.
		if (exchange.connection.getResponseCode() < 200 || exchange.connection.getResponseCode() >=300){
			return false;
		}
		
		String syntheticContentLength = exchange.connection.getHeaderField("X-SynContentLength");
		exchange.connection.getContentLength();
		if (syntheticContentLength != null && CommonUtils.isLongString(syntheticContentLength)) {
			Long.parseLong(syntheticContentLength);
		}
		FileOutputStream fos = new FileOutputStream(file, append);
		BufferedOutputStream out = new BufferedOutputStream(fos);
		// When appending, the count starts from the existing file size, so the logged total is the
		// full file length.
		long total = append ? file.length() : 0;
		try {
			byte[] buf = new byte[4096];
			int k;
			while ((k = exchange.inputStream.read(buf)) != -1) {
				total += k;
				out.write(buf, 0, k);
				
				// Cancellation is checked after each chunk is written, so the chunk read last is
				// kept. The partial file stays on disk and the method still returns true.
				if (token != null && ! token.shouldContinue()){
					break;
				}
			}
		} catch (final IOException e) {
			throw e;
		} finally {
			ActivityLog.log(ActivityLog.DEBUG, this, "Total bytes download: "+total);			
			out.flush();
			out.close();
			fos.close();
		}
		
		return true;
	}
	
	public final boolean downloadToFileWithParams(File file, String address, Map params, int timeout) throws IOException
	{
		return streamResponseToFile(file, postFormExchange(address, params, timeout), null, false);
	}

	public HttpURLConnection openConnection2(String url, int type) throws IOException
	{
		URL u;
		u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		// A proxy Authorization header is added only when a proxy host is set and both user and
		// password are non-empty. It is Basic over "user:password".
		if (getProxyHost() != null && getProxyHost().trim().length() > 0)
		{
			if (getProxyUser().length() > 0 && getProxyPassword().length() > 0)
			{
				String uname = getProxyUser();
				String pwd = getProxyPassword();
				byte[] credentials = new String(uname + ":" + pwd).getBytes();

				char[] e = Base64.encode(credentials);
				String encodedCredentials = new String(e);
				connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedCredentials);
			}
		}

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setDefaultUseCaches(false);
		// The session id captured by postFormWithCharsetAndTimeout is sent on every later request
		// from this instance.
		if (sessionCookie != null && sessionCookie.length() > 0)
			connection.setRequestProperty("Cookie", sessionCookie);

		// Type 1 sends binary, type 2 sends a form, and any other type sets no Content-Type.
		if (type == 1)
			connection.setRequestProperty("Content-Type", "application/octet-stream");
		else if (type == 2)
		{
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		}

		String agent = System.getProperty("velronia.http.user.agent", "");
		if (agent.length() > 0)
		{
			connection.setRequestProperty("user-agent", agent);
		}

		return connection;
	}
	
	protected String getProxyHost ()
	{
		return System.getProperty("http.proxyHost", "");
	}

	protected String getProxyPassword ()
	{
		return System.getProperty("velronia.http.proxy.pwd", "");
	}

	protected String getProxyUser ()
	{
		return System.getProperty("velronia.http.proxy.user", "");
	}

	private HttpExchange openRequest(String url) throws IOException
	{
		HttpURLConnection conn = openConnection2(url, 3);
		// Opening the output stream makes HttpURLConnection send the request as a POST, with an
		// empty body because nothing is written to it.
		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		HttpExchange dex = new HttpExchange(this);
		dex.connection = conn;
		dex.inputStream = conn.getInputStream();
		dex.writer = wr;
		return dex;
	}
	
	public final String fetchString(String url) throws IOException 
	{
		HttpExchange exc = openRequest(url);

		StringBuffer b = new StringBuffer(4096);
		BufferedReader r = new BufferedReader(new InputStreamReader(exc.getInputStream()));
		
		String line;
		while ((line = r.readLine()) != null)
		{
			// Every line, including the last, ends with CRLF whatever breaks the body used. The
			// platform default charset decodes the body.
			b.append(line).append("\r\n");
		}
		exc.getInputStream().close();
		exc.getWriter().close();
		r.close();
		
		return b.toString();
	}	

	public final HttpExchange postFormExchange(String url, Map params, int timeout) throws IOException
	{
		HttpURLConnection connection = openConnection2(url, 2);
		// A timeout of 0 or less leaves the connection's default read timeout in place.
		if (timeout > 0) connection.setReadTimeout(timeout);
		
		Iterator it = params.keySet().iterator();
		StringBuffer data = new StringBuffer();
		while (it.hasNext())
		{
			String key = (String) it.next();
			String value = (String) params.get(key);
			if (data.length() > 0)
				data.append("&");

			// Keys and values must be Strings. URLEncoder rejects a null value. Pairs follow the
			// map's iteration order: {a="x y"} gives "a=x+y".
			data.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
		}
		OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
		wr.write(data.toString());
		wr.flush();

		HttpExchange dex = new HttpExchange(this);
		dex.connection = connection;
		// HttpURLConnection throws an IOException here for error statuses, so callers only get an
		// exchange when the server answered successfully.
		dex.inputStream = connection.getInputStream();
		dex.writer = wr;
		return dex;
	}
	
	public final byte[] postFormBytes(String url, Map params, int timeout) throws IOException
	{
		HttpExchange exchange = postFormExchange(url, params, 60000);
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int k;
		while ((k = exchange.getInputStream().read(buf, 0, 1024)) != -1)
		{
			ba.write(buf, 0, k);
		}
		exchange.close();

		return ba.toByteArray();
	}

	public final String postFormAsString(String url, Map params) throws IOException
	{
		return postFormWithCharset(url, params, null);
	}

	public final String postFormWithCharset(String url, Map params, String charset) throws IOException
	{
		return postFormWithCharsetAndTimeout(url, params, charset, 0);
	}
	
	/***
	 * @param url URL to POST to
	 * @param params A Map of parameters that will be included in the POST 
	 * @param charset Character set to use
	 * @param timeout In Milliseconds - socket timeout.  Set to 0 to disable.
	 * @return the response body
	 * @throws IOException if the request fails
	 */
	public final String postFormWithCharsetAndTimeout(String url, Map params, String charset, int timeout) throws IOException
	{
		HttpExchange exc = postFormExchange(url, params, timeout);

		StringBuffer b = new StringBuffer();

		BufferedReader r = null;
		// A null charset decodes with the platform default.
		if (charset != null)
		{
			r = new BufferedReader(new InputStreamReader(exc.getInputStream(), charset));
		}
		else
		{
			r = new BufferedReader(new InputStreamReader(exc.getInputStream()));
		}
		
		String line;
		while ((line = r.readLine()) != null)
		{
			b.append(line).append("\r\n");
		}

		String cookie = exc.getConnection().getHeaderField("Set-Cookie");
		if (cookie != null && cookie.length() != 0)
		{
			// The match is case-insensitive and stops at a space or semicolon, so
			// "JSESSIONID=abc1; Path=/" stores "JSESSIONID=abc1", which is ready to send as a
			// Cookie header.
			String expr = "JSESSIONID=[^ ;]*";
			String sessionid = regexExtract(cookie, expr);
			if (sessionid != null && sessionid.length() > 0)
			{
				ActivityLog.log(ActivityLog.DEBUG, this, "JSESSIONID received");
				this.sessionCookie = sessionid;
			}
		}
		r.close();
		exc.close();

		return b.toString();
	}

	public static byte[] toAsciiBytes(final String s) 
	{
		if (s == null)
		{
			throw new IllegalArgumentException("Parameter may not be null");
		}
		try 
		{
			// Characters outside ASCII become '?' instead of failing.
			return s.getBytes("US-ASCII");
		} 
		catch (UnsupportedEncodingException e) 
		{
			ActivityLog.log(ActivityLog.WARN, "com.velronia.commons.net.httpclient", "Unsupported encoding: " + "US-ASCII"
					+ ". System default encoding used");
			return s.getBytes();
		}
	}

	public static String fromAsciiBytes(final byte[] buffer, int offset, int length) 
	{
		if (buffer == null) 
		{
			throw new IllegalArgumentException("Parameter may not be null");
		}
		try 
		{
			return new String(buffer, offset, length, "US-ASCII");
		} 
		catch (UnsupportedEncodingException e) 
		{
			ActivityLog.log(ActivityLog.WARN, "com.velronia.commons.net.httpclient", "Unsupported encoding: " + "US-ASCII"
					+ ". System default encoding used");
			return new String(buffer, offset, length);
		}
	}

	public static byte[] toIso88591Bytes(final String str, final String enc) 
	{
		if (str == null) 
		{
			throw new IllegalArgumentException("Parameter may not be null");
		}
		String enc2 = "ISO-8859-1"; // This is the Http default content charset
		try 
		{
			return str.getBytes(enc2);
		} 
		catch (UnsupportedEncodingException e) 
		{
			ActivityLog.log(ActivityLog.WARN, "com.velronia.commons.net.httpclient", "Unsupported encoding: " + enc2
					+ ". HTTP default encoding used");
			try 
			{
				return str.getBytes(enc2);
			} 
			catch (UnsupportedEncodingException e2) 
			{
				ActivityLog.log(ActivityLog.WARN, "com.velronia.commons.net.httpclient", "Unsupported encoding: " + enc2
						+ ". System encoding used");
				return str.getBytes();
			}
		}

	}
	
	public static String fromAsciiBytesStrict(final byte[] buffer, int offset, int length) 
	{
		if (buffer == null) 
		{
			throw new IllegalArgumentException("Parameter may not be null");
		}
		try 
		{
			// Unlike fromAsciiBytes, a missing ASCII charset is an error here rather than a
			// fallback.
			return new String(buffer, offset, length, "US-ASCII");
		} 
		catch (UnsupportedEncodingException e) 
		{
			// This should never happen
			throw new RuntimeException("HttpClient requires ASCII support");
		}
	}	
	/***
	 * Reads one line from the stream, without the trailing line break.
	 * @param in stream to read from
	 * @return the line, or null if the stream is at its end
	 * @throws IOException
	 */
	public static String readHttpLine(final InputStream in) throws IOException
	{
		ActivityLog.log(ActivityLog.DEBUG, "com.velronia.commons.net.httpclient.HttpParser", "enter HttpParser.readLine()");
		String s = "com.velronia.commons.net.httpclient.HttpParser";
		ActivityLog.log(ActivityLog.DEBUG, s, "enter HttpParser.readRawLine()");
		int k;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads one byte at a time from the input stream until if reaches a newline (end of line), or EOF
		while ((k = in.read()) >= 0){
			baos.write(k);
			if (k == '\n') break;
		}
		
		// Only an immediate end of stream gives null. A blank line ("\r\n") is returned as "",
		// which callers treat as the end of a header block.
		final byte[] rawdata = (baos.size() == 0) ? null : baos.toByteArray();
		
		if (rawdata == null) {
			return null;
		}

		// remove a trailing LF and a CR right before it (if any)
		int len = 0;
		// Strips the final LF and a CR just before it, so "Host: a\r\n" and "Host: a\n" both give
		// "Host: a". A CR anywhere else is kept.
		if (rawdata.length > 0 && rawdata[rawdata.length - 1] == '\n') {
			len++;
			if (rawdata.length > 1 && rawdata[rawdata.length - 2] == '\r') {
				len++;
			}
		}
		return fromAsciiBytes(rawdata, 0, rawdata.length - len);
	}
	
	/**
	 * Parses headers from the given stream.
	 * 
	 * @param is The stream to parse.
	 * @return Header[] headers
	 * 
	 * @throws IOException
	 * @throws HttpException if a header line cannot be parsed
	 */
	public static Header[] parseHeaders(final InputStream is) throws IOException 
	{
		ActivityLog.log(ActivityLog.DEBUG, "com.velronia.commons.net.httpclient.HttpParser", "enter HeaderParser.parseHeaders(HttpConnection, HeaderGroup)");
		// List which will store parsed headers
		ArrayList headerList = new ArrayList();
		String name = null;
		StringBuffer value = null;
		for (; ; ) 
		{
			String line = readHttpLine(is);
			if ((line == null) || (line.length() < 1)) 
			{
				break;
			}
			// See if the current line appears to be a continuation of the previous line
			// in order to support folding.
			if (line.charAt(0) == ' ' || line.charAt(0) == '\t') 
			{
				// we have continuation folding, so append the continuation
				if (value != null)
				{
					value.append(' ');
					value.append(line.trim());
				}
			} 
			else 
			{
				// make sure we save the previous name,value pair if present
				if (name != null) 
				{
					// The previous header is stored only when the next name line arrives, so that
					// its folded continuation lines are joined first. Repeated names stay as
					// separate entries.
					headerList.add(new Header(name, value.toString()));
				}
				// parse the name from the line
				int colon = line.indexOf(":");
				// Any non-continuation line without a colon fails the whole parse. Blank lines
				// never get here because they end the loop.
				if (colon < 0) 
				{
					throw new HttpException("Unable to parse header: " + line);
				} 
				else 
				{
					name = line.substring(0, colon).trim();
				}
				// parse the value from the line
				value = new StringBuffer(line.substring(colon + 1).trim());
			}
		}
		// make sure we save the last parsed pair
		// The header being built when the loop ends has not been stored yet.
		if (name != null) 
		{
			headerList.add(new Header(name, value.toString()));
		}
		return (Header[]) headerList.toArray(new Header[headerList.size()]);
	}	
	/**
	 * <p>
	 * Extracts the authentication scheme name from the given authentication challenge. The value of
	 * the challenge must start with the authentication scheme name, optionally followed by a space.
	 * </p>
	 * <p>
	 * NOTE: All auth scheme names are case-insensitive. The returned auth scheme name will be in
	 * lower-case.
	 * </p>
	 * 
	 * @param challenge Authentication challenge
	 * 
	 * @return extracted authentication scheme name
	 * 
	 * @throws AuthChallengeException if the authentication scheme cannot be parsed from the
	 *         challenge
	 */
	public static String parseAuthScheme(final String challenge) throws AuthChallengeException 
	{
		if (challenge == null) 
		{
			throw new IllegalArgumentException("Challenge may not be null");
		}
		// Everything before the first space is the scheme, so "Basic realm=x" gives "basic". A
		// leading space gives an empty scheme and an exception.
		int idx = challenge.indexOf(' ');
		final String scheme;
		if (idx == -1) 
		{
			scheme = challenge;
		} 
		else 
		{
			scheme = challenge.substring(0, idx);
		}
		if (scheme.equals("")) 
		{
			throw new AuthChallengeException("Invalid challenge: " + challenge);
		}
		return scheme.toLowerCase();
	}
	
	public static Map parseChallengeParams(final String challenge) throws AuthChallengeException 
	{
		if (challenge == null) {
			throw new IllegalArgumentException("Challenge may not be null");
		}
		int idx = challenge.indexOf(' ');
		if (idx == -1) 
		{
			throw new AuthChallengeException("Invalid challenge: " + challenge);
		}
		Map map = new HashMap();
		// Parameters start after the first space, so the scheme name is skipped. For example,
		// `Digest realm="x", nonce="abc"` gives {realm=x, nonce=abc}.
		int lastch = idx + 1;
		int length = challenge.length();
		String paramName = null;
		String paramValue = null;
		StringBuffer tmp = new StringBuffer();
		boolean parsingName = true;
		boolean parsingValue = false;
		boolean inQuote = false;
		while (lastch < length) 
		{
			char ch = challenge.charAt(lastch);
			lastch++;
			if (parsingName) 
			{
				if (ch == '=') 
				{
					paramName = tmp.toString().trim();
					parsingName = false;
					tmp.setLength(0);
				}
				else if (ch == ',') 
				{
					// A name followed by a comma with no '=' is stored with a null value.
					paramName = tmp.toString().trim();
					paramValue = null;
					parsingValue = true;
					tmp.setLength(0);
				}
				else 
				{
					tmp.append(ch);
				}
				// When the input ends while a name is being read, that name is stored with a null
				// value.
				if (lastch == length) 
				{
					paramName = tmp.toString().trim();
					paramValue = null;
					parsingValue = true;
				}
			}
			else 
			{
				if (!inQuote) 
				{
					if (ch == ',') 
					{
						paramValue = tmp.toString().trim();
						parsingValue = true;
						tmp.setLength(0);
					}
					else if (tmp.length() == 0) 
					{
						// Skip leading whitespace; a leading quote starts a quoted value
						if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
						{
							tmp.append(ch);
							if (ch == '"') 
							{
								inQuote = true;
							}
						}
					}
					else 
					{
						tmp.append(ch);
					}
				}
				else 
				{
					tmp.append(ch);
					if (ch == '"') 
					{
						inQuote = false;
					}
				}
				if (lastch == length) 
				{
					paramValue = tmp.toString().trim();
					parsingValue = true;
				}
			}
			if (parsingValue) 
			{
				// An empty name, as in ", realm=x", makes the whole challenge invalid.
				if (paramName == null || paramName.equals("")) 
				{
					throw new AuthChallengeException("Invalid challenge: " + challenge);
				}
				if (paramValue != null) 
				{
					// Surrounding quotes are removed only when both ends are quotes and the value
					// has at least two characters, so a lone '"' is kept as it is.
					if (paramValue.length() > 1 && paramValue.charAt(0) == '"' && paramValue.charAt(paramValue.length() - 1) == '"') 
					{
						paramValue = paramValue.substring(1, paramValue.length() - 1);
					}
				}
				// Names are lower-cased and values keep their case. A repeated name overwrites the
				// earlier value.
				map.put(paramName.toLowerCase(), paramValue);
				parsingName = true;
				parsingValue = false;
			}
		}
		return map;
	}	
	
    /**
     * Determines the most appropriate authentication scheme to use for the given challenges,
     * preferring NTLM, then Digest, then Basic.
     * 
     * @param authheaders Array of authentication challenges
     * 
     * @return {@link AuthScheme authentication scheme}
     * @throws AuthChallengeException
     */
    public static AuthScheme selectAuthScheme(final Header[] authheaders) throws AuthChallengeException, MalformedChallengeException
    {
		ActivityLog.log(ActivityLog.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.selectAuthScheme(Header[])");
		if (authheaders == null)
		{
			throw new IllegalArgumentException("Array of challenges may not be null");
		}
		if (authheaders.length == 0)
		{
			throw new IllegalArgumentException("Array of challenges may not be empty");
		}
		String challenge;
		Map map = new HashMap(authheaders.length);
		for (int j = 0; j < authheaders.length; j++)
		{
			challenge = authheaders[j].getValue();
			String authscheme = parseAuthScheme(challenge);
			// Keyed by the lower-case scheme, so if the same scheme appears twice, the last header
			// wins.
			map.put(authscheme, challenge);
		}
		String s;
		// The preference order is fixed (NTLM, then Digest, then Basic) whatever order the headers
		// arrive in. If none of these is offered, an UnsupportedOperationException is thrown, not
		// an AuthChallengeException.
		if ((s = (String) map.get("ntlm")) != null)
		{
			return new NTLMScheme(s);
		}
		if ((s = (String) map.get("digest")) != null)
		{
			return new DigestScheme(s);
		}
		if ((s = (String) map.get("basic")) != null)
		{
			return new BasicScheme(s);
		}
		else
		{
			throw new UnsupportedOperationException("Authentication scheme(s) not supported: " + map.toString());
		}
    }	
	private static boolean authenticateWith(final HttpMethod method, final HttpConnection conn, final HttpState state, final boolean proxy) throws AuthenticationException 
	{
		if (method == null) 
		{
			throw new IllegalArgumentException("HTTP method may not be null");
		}
		if (state == null) 
		{
			throw new IllegalArgumentException("HTTP state may not be null");
		}
		String host = null;
		if (conn != null) 
		{
			if (proxy) 
			{
				host = conn.getProxyHost();
			}
			else 
			{
				host = conn.getHost();
			}
		}
		// A null realm asks the state for its default credentials. A null connection also makes
		// the host null.
		Credentials credentials = proxy ? state.getProxyCredentials(null, host) : state.getCredentials(null, host);
		if (credentials == null) 
		{
			return false;
		}
		else {
			// Only username/password credentials can be encoded for Basic. Any other kind is an
			// error rather than a false return.
			if (!(credentials instanceof UsernamePasswordCredentials)) {
				throw new AuthenticationException("Credentials cannot be used for basic" + 
						" authentication: " + credentials.toString()
				);
			}
			String authstring = BasicScheme.authenticate((UsernamePasswordCredentials) credentials);
			if (authstring != null) 
			{
				method.addRequestHeader(proxy ? "Proxy-Authorization" : "Authorization", authstring);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Adds a basic Authorization header to the method, using the default credentials that the
	 * state holds for the connection's host.
	 * 
	 * @param method HTTP method
	 * @param conn HTTP connection
	 * @param state HTTP state information
	 * @return true if a header was added, false otherwise
	 * @throws AuthenticationException if the credentials cannot be used for basic authentication
	 */
	public static boolean authenticate(final HttpMethod method, final HttpConnection conn, final HttpState state) throws AuthenticationException
	{
		ActivityLog.log(ActivityLog.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.authenticateDefault(HttpMethod, HttpConnection, HttpState)");
		return authenticateWith(method, conn, state, false);
	}	
	/***
	 * Adds a basic Proxy-Authorization header to the method, using the default proxy credentials
	 * that the state holds for the connection's proxy host.
	 * @param method HTTP method
	 * @param conn HTTP connection
	 * @param state HTTP state information
	 * @return true if a header was added, false otherwise
	 */
	public static boolean authenticateProxy(final HttpMethod method, final HttpConnection conn, final HttpState state) throws AuthenticationException
	{
		ActivityLog.log(ActivityLog.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.authenticateProxyDefault(HttpMethod, HttpState)");
		return authenticateWith(method, conn, state, true);
	}	
	private static boolean authenticateScheme(final AuthScheme authscheme, final HttpMethod method, final HttpConnection conn, final HttpState state, final boolean proxy) throws AuthenticationException 
	{
		if (authscheme == null) 
		{
			throw new IllegalArgumentException("Authentication scheme may not be null");
		}
		if (method == null) 
		{
			throw new IllegalArgumentException("HTTP method may not be null");
		}
		if (state == null) 
		{
			throw new IllegalArgumentException("HTTP state may not be null");
		}
		String host = null;
		if (conn != null) 
		{
			if (proxy) 
			{
				host = conn.getProxyHost();
			}
			else 
			{
				// For server authentication the virtual host takes precedence over the connection
				// host. Proxy authentication always uses the proxy host.
				host = conn.getVirtualHost();
				if (host == null) 
				{
					host = conn.getHost();
				}
			}
		}
		String realm = authscheme.getRealm();
		if (ActivityLog.isEnabled("com.velronia.commons.net.httpclient.auth.HttpAuthenticator")) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Authenticating with the ");
			if (realm == null) {
				buffer.append("default");
			}
			else {
				buffer.append('\'');
				buffer.append(realm);
				buffer.append('\'');
			}
			buffer.append(" authentication realm at ");
			buffer.append(host);
			ActivityLog.log(ActivityLog.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator", buffer.toString());
		}
		// With no realm from the scheme, the host is used as the realm key for the credential
		// lookup. This happens after logging, so the log still says "default".
		if (realm == null) 
		{
			realm = host;
		}
		Credentials credentials = proxy ? state.getProxyCredentials(realm, host) : state.getCredentials(realm, host);
		// Unlike authenticateWith, missing credentials throw here instead of returning false.
		if (credentials == null) 
		{
			throw new AuthenticationException("No credentials available for the '"
					+ authscheme.getRealm() 
					+ "' authentication realm at " 
					+ host);
		}
		String authstring = authscheme.authenticate(credentials, method.getName(), method.getPath());
		if (authstring != null) 
		{
			method.addRequestHeader(proxy ? "Proxy-Authorization" : "Authorization", authstring);
			return true;
		}
		return false;
	}
	
	/**
	 * This method tries to authenticate to the realm known to the given authentication scheme 
	 * object with the credentials available for this realm. Use
	 * {@link #selectAuthScheme(Header[])} to select the right scheme.
	 * 
	 * @param authscheme authentication scheme to be used
	 * @param method HTTP method
	 * @param conn HTTP connection
	 * @param state HTTP state information
	 * 
	 * @return true if the authentication string was added to the method as an Authorization
	 *         header, false otherwise
	 * 
	 * @throws AuthenticationException if no credentials are available or authentication fails
	 */
	public static boolean authenticateWithScheme(final AuthScheme authscheme, final HttpMethod method, final HttpConnection conn, final HttpState state)
            throws AuthenticationException
	{

		ActivityLog.log(ActivityLog.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.authenticate(AuthScheme, HttpMethod, HttpConnection, HttpState)");
		return authenticateScheme(authscheme, method, conn, state, false);
	}	
	
	public static boolean authenticateProxyWithScheme(final AuthScheme authscheme, final HttpMethod httpmethod, final HttpConnection conn, final HttpState state)  throws AuthenticationException
	{
		ActivityLog.log(ActivityLog.DEBUG, "com.velronia.commons.net.httpclient.auth.HttpAuthenticator", "enter HttpAuthenticator.authenticateProxy(AuthScheme, HttpMethod, HttpState)");
		return authenticateScheme(authscheme, httpmethod, conn, state, true);
	}
	
	public static void throttleBandwidth(int requiredBandwidthInKBPS, long transferedSoFar, long startTime) {
		long curTime = System.currentTimeMillis();
		long timeElapsed = curTime - startTime;
		// Returns at once when no time has passed, to avoid dividing by zero.
		if (timeElapsed == 0)
			return;
		// The rate is in KB per millisecond and is multiplied by 1000 to get KB/s. For example,
		// 2,048,000 bytes in 1000 ms gives 2 KB/ms, which is 2000 KB/s. With 500 required, the
		// excess 1500 is used as the sleep in milliseconds.
		double actualKBPS = ((double) transferedSoFar / (double) 1024) / (double) timeElapsed;
		if (ActivityLog.isEnabled("BandwidthThrottler"))
		{
			ActivityLog.log(ActivityLog.DEBUG, "BandwidthThrottler", 
					"RequiredBandwidthInKBPS = "	+ requiredBandwidthInKBPS
					+ ", transferredSoFar = "		+ transferedSoFar
					+ ", startTime: "				+ startTime
					+ ", actualKBPS = "				+ (actualKBPS*1000)
					+ ", timeElapsed = "			+ timeElapsed
			);
		}
		if (actualKBPS * 1000 > requiredBandwidthInKBPS) 
		{
			long sleepingFor = (long) ((actualKBPS * 1000) - requiredBandwidthInKBPS);
			ActivityLog.log(ActivityLog.DEBUG, "BandwidthThrottler", "Will sleep for: "+sleepingFor
					+", actualKBPS = "+(actualKBPS*1000)
	                + ", required: " + requiredBandwidthInKBPS 
	        );
			try
			{
				// An interrupt cuts the pause short, and the method still returns normally.
				if (sleepingFor > 0){
					Thread.sleep(sleepingFor);
				}
			}catch(InterruptedException ex){}
		}
	}
	
	public static byte[] intToBytes(int value) {
		byte b[] = new byte[4];
		// Big-endian, most significant byte first: 0x01020304 gives {1, 2, 3, 4}. After the cast,
		// >>> and >> give the same low eight bits.
		b[0] = (byte) (value >>> 24);
		b[1] = (byte) (value >> 16);
		b[2] = (byte) (value >> 8);
		b[3] = (byte) (value);
		return b;
	}
	
	public static byte[] longToBytes(long v) {
		byte[] buf = new byte[8];
		// Big-endian, like intToBytes: 258L gives {0, 0, 0, 0, 0, 0, 1, 2}.
		buf[0] = (byte) (v >> 56 & 255L);
		buf[1] = (byte) (v >> 48 & 255L);
		buf[2] = (byte) (v >> 40 & 255L);
		buf[3] = (byte) (v >> 32 & 255L);
		buf[4] = (byte) (v >> 24 & 255L);
		buf[5] = (byte) (v >> 16 & 255L);
		buf[6] = (byte) (v >> 8 & 255L);
		buf[7] = (byte) (v & 255L);
		return buf;
	}

    /**
     * <p>
     * Gets the IP addresses of all IP enabled network interfaces.  Optionally filtered based on parameters.
     * </p><p>
     * For example, to find all IPv4 addresses that are not associated with loop-back, down, or point-to-point interfaces, use:
     * <br />&nbsp;&nbsp;<code>getLocalAddresses (true, true, true, 1)</code>
     * </p>
     * @param skipLoopBack Skip loop back interfaces.  When set to true the method will ignore all loop back interfaces, such as "lo0" and "lo".
     * @param skipDown Skip down interfaces.  When set to true the method will ignore all interfaces that are not up at the time of the call.
     * @param skipPointToPoint Skip point to point interfaces.  When set to true the method will ignore any point-to-point interfaces.
     * @param addressFamily An integer representing the IP address family.  Set to 0 to include both IPv4 and IPv6 interfaces, set to 1 for IPv4, or set to 2 for IPv6 address families.
     * @return IP addresses of all network interfaces based on the filters defined as the method parameters, or null if the interfaces cannot be read.
     */
    public static String[] getLocalAddresses (boolean skipLoopBack, boolean skipDown, boolean skipPointToPoint, int addressFamily)
    {
    	List list = new ArrayList (10);
    	String[] arrayTemplate = new String[1];
		Enumeration e;
		try {
			e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) 
			{
				NetworkInterface ni = (NetworkInterface) e.nextElement();
				Enumeration ee = ni.getInetAddresses();
				
				// The interface filters are applied before any of its addresses are read, so a
				// skipped interface contributes nothing.
				if (ni.isLoopback() && skipLoopBack)
				{
					continue;
				}else if (!ni.isUp() && skipDown){
					continue;
				}else if (ni.isPointToPoint() && skipPointToPoint ){
					continue;
				}
				
				while (ee.hasMoreElements()) 
				{
					InetAddress ia = (InetAddress) ee.nextElement();
					if (addressFamily == 1){
						if (ia instanceof Inet4Address){
							list.add (ia.getHostAddress ());
						}
					}else if (addressFamily == 2){
						if (ia instanceof Inet6Address){
							list.add (ia.getHostAddress ());
						}						
					}else{
						list.add (ia.getHostAddress ());
					}
				}
			}
			return (String[]) list.toArray (arrayTemplate);
		} catch (SocketException ex) {
		}
		return null;
    }
        
    public static String getLocalIpAddress ()
    {
		// Only IPv4 addresses on interfaces that are up, not loopback and not point-to-point are
		// considered. The fallback is 127.0.0.1.
		String[] ips = getLocalAddresses (true, true, true, 1);
		if (ips == null){
			return "127.0.0.1";
		}
		
		for (int i=0; i<ips.length; i++){
			if (CommonUtils.isIpAddress (ips[i])){
				return ips[i];
			}
		}
		return "127.0.0.1";

    }
    public static String getMacAddress()
    {
		try {
			for (Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces(); netInterfaces.hasMoreElements();){
				NetworkInterface ni = netInterfaces.nextElement();
				
				String name = ni.getName ();
				if (ni.isLoopback ()){
					ActivityLog.log(ActivityLog.DEBUG, "HostInfo", "Skipping " + name + " - Loopback");
					continue;
				}else if (ni.isPointToPoint ()){
					ActivityLog.log(ActivityLog.DEBUG, "HostInfo", "Skipping " + name + " - PointToPoint");
					continue;
				}else if (! ni.isUp ()){
					ActivityLog.log(ActivityLog.DEBUG, "HostInfo", "Skipping " + name + " - Not UP");
					continue;
				}else if (ni.isVirtual ()){
					ActivityLog.log(ActivityLog.DEBUG, "HostInfo", "Skipping " + name + " - Virtual");
					continue;
				}
				
				// The first interface, in the order the OS lists them, that passes every filter
				// and has a hardware address wins. The MAC is returned as upper-case hex, or "" if
				// there is none or an error occurs.
				byte[] mac = ni.getHardwareAddress ();
				if (mac == null){
					continue;
				}
				
				String m = DigestUtils.toHex(mac);
				return m.toUpperCase();
				
			}
		} catch (SocketException e) {
			ActivityLog.log (ActivityLog.ERROR, "HostInfo", e.getMessage ());
		} 
		return "";
    }
    
    /***
     * Returns the host name of the local machine as reported by the OS,
     * or "" if it cannot be determined.
     * @param logErrors logs errors in the activity log.
     * @return Machine host name
     */
    public static String getHostName2 (boolean logErrors)
    {
		try {
			// Any failure, not only an unknown host, gives "".
			return InetAddress.getLocalHost ().getHostName ();
		} catch(Exception e){
			if (logErrors == true){
				ActivityLog.log (ActivityLog.ERROR, "HostInfo", "Unable to get retrieve machine's host name from the OS. "+e.getMessage ());
			}
		}
		return "";
    }    

    /***
     * Resolves the loopback address 127.0.0.1.
     * @return the loopback address, or null if it cannot be resolved
     */
    public static InetAddress getLoopbackAddress ()
    {
		try {
			// Returns null if the literal cannot be resolved, so callers must handle null.
			return InetAddress.getByName ("127.0.0.1");
		} catch (UnknownHostException e) {
			ActivityLog.log (ActivityLog.ERROR, "HostInfo", "Wierd - Loopbackup IP 127.0.0.1 cannot be resolved. "+e.getMessage ());
		}
		return null;
    }    

    /***
     * This method lookups the MAC address of every network interface,
     * until it finds an address that matches what it was passed in.
     * If not found, it returns the result of {@link #getMacAddress()}.
     * @param macAddress Mac address to match against list of MAC address on the local machine.
     * @return the matching MAC address in upper case
     */
    public static String getMacAddressFor(String macAddress)
    {
		if (macAddress == null || macAddress.trim ().length () == 0){
			return getMacAddress ();
		}
		try {
			// No up, loopback or virtual filtering is done here, so any interface with a hardware
			// address can match. The comparison ignores case.
			for (Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces(); netInterfaces.hasMoreElements();){
				NetworkInterface ni = netInterfaces.nextElement();
				byte[] mac = ni.getHardwareAddress ();
				if (mac == null){
					continue;
				}
				
				String m = DigestUtils.toHex(mac);
				if (m.equalsIgnoreCase (macAddress)){
					return m.toUpperCase();
				}
			}
		} catch (SocketException e) {
			ActivityLog.log (ActivityLog.ERROR, "HostInfo", e.getMessage ());
		} 		
		// Did not find it.
		return getMacAddress ();
    }
    
    /***
     * Checks if an IP address indicates a local address
     * @param ipAddress IP Address to check
     * @return True if the address is a local address, false otherwise
     */
    public static boolean isLocalAddress (String ipAddress)
    {
    	if (ipAddress == null || ipAddress.trim ().length () <= 0){
    		return false;
    	}else if (ipAddress.equals ("127.0.0.1") || ipAddress.startsWith  ("0:0:0:0:0:0:0:1")){
    		return true;
    	}
    	
		// No filters are applied, so addresses on down and loopback interfaces count as local too.
		String[] ips = getLocalAddresses (false, false, false, 0);
		if (ips == null){
			return false;
		}
		
		for (int i=0; i<ips.length; i++){
			if (ips[i].equals (ipAddress)){
				return true;
			}
		}
		
		return false;
    }
    
    public static FileAttributeHandler createSleepStrategy (){
		String version = System.getProperty("java.specification.version");
		// Specification versions 1.3 to 1.6 get the null handler. Every other version string gets
		// the owner handler.
		if (version.equals("1.6") || version.equals("1.5") || version.equals("1.4") || version.equals("1.3")){
			return new NullFileAttributeHandler ();
		}
		
		return new OwnerFileAttributeHandler ();
    }

	public static String regexExtract (String str, String expr)
	{
		// No match or an invalid pattern gives "", never null, so callers can rely on a length
		// check.
		String token = TokenRegistry.getInstance().createToken("Regex Extract - " + expr, false);
		String r = BaseHttpClient.regexFirstMatch (str, expr, 1);	
		TokenRegistry.getInstance().removeToken(token);
		return r;
	}
    
	/***
	 * Returns the first occurrence, matched case-insensitively. 
	 * @param token Text to search the pattern against. 
	 * @param pattern RegEx pattern. 
	 * @param token2 not used.
	 * @return the matched text, or "" if there is no match or the pattern is invalid
	 */
    public static String regexFirstMatch (String token, String pattern, int token2)
	{
		try
		{
			// 2 is Pattern.CASE_INSENSITIVE. The whole match is returned, and the group argument
			// is ignored.
			int flags = 2;
			
			Pattern p = Pattern.compile(pattern, flags);
			Matcher m = p.matcher(token);
			if(m.find() == false){
				return "";
			}else{
				return token.substring(m.start(), m.end());
			}
		}catch (PatternSyntaxException e){
			ActivityLog.log (ActivityLog.WARN, "com.velronia.commons.util.regex.MatchingEngine", "'" + pattern + "' is not a valid regular expression");
			return "";
		}
	}
	/**
	 * Searches a string case-insensitively for a particular RegEx pattern
	 * @param token String to search against
	 * @param rpattern regex pattern
	 * @param caseSensitive not used; the search is always case-insensitive
	 * @return Boolean value suggesting whether a match was found or not
	 */
	public static boolean regexSearch (String token, String rpattern, boolean caseSensitive)
	{
		String tokenId = TokenRegistry.getInstance().createToken("Regex.Search(2) - " + rpattern, false);
		try
		{
			int flags = 2;
			Pattern p = Pattern.compile(rpattern, flags);
			Matcher m = p.matcher(token);
			return m.find();
		}catch (PatternSyntaxException e){
			ActivityLog.log (ActivityLog.WARN, "com.velronia.commons.util.regex.MatchingEngine", "'" + rpattern + "' is not a valid regular expression");
			return false;
		}finally{
			// Unregistering in finally keeps the registry balanced even when compilation or
			// matching throws.
			TokenRegistry.getInstance().removeToken(tokenId);
		}
	}
	public static boolean isSystemMetadataFile (String name)
	{
		if (name == null){
			return false;
		}
		
		name = name.toLowerCase (); // Lower case it to simplify comparisons
		
		// Each name is checked only on its own OS, so ".DS_Store" on Windows returns false.
		if (OsDetector.isMacOs ()){
			if (name.equalsIgnoreCase (".DS_Store")){
				return true;
			}
		}else if (OsDetector.isWindows ()){
			if (name.equalsIgnoreCase ("desktop.ini")){
				return true;
			}			
		}
		
		return false;
	}

	/**
	 * Runs of separators produce no empty tokens, and leading and trailing separators are ignored:
	 * ",a,,b," with "," gives {"a", "b"}. Null text gives null, and empty text gives an empty
	 * array.
	 */
	public static String[] splitTokens(String text, String separatorChars)
	{
		if (text == null)
		{
			return null;
		}
		int len = text.length();
		if (len == 0)
		{
			return org.apache.commons.lang.ArrayUtils.EMPTY_STRING_ARRAY;
		}
		List list = new ArrayList();
		int sizePlus1 = 1;
		int i = 0;
		int start = 0;
		boolean match = false;
		if (separatorChars == null)
		{
			// Null separator means use whitespace
			while (i < len)
			{
				if (Character.isWhitespace(text.charAt(i)))
				{
					if (match)
					{
						if (sizePlus1++ == -1)
						{
							i = len;
						}
						list.add(text.substring(start, i));
						match = false;
					}
					// The next token starts just past the separator.
					start = ++i;
					continue;
				}
				match = true;
				i++;
			}
		}
		else if (separatorChars.length() == 1)
		{
			// Optimise 1 character case
			char sep = separatorChars.charAt(0);
			while (i < len)
			{
				if (text.charAt(i) == sep)
				{
					if (match)
					{
						if (sizePlus1++ == -1)
						{
							i = len;
						}
						list.add(text.substring(start, i));
						match = false;
					}
					start = ++i;
					continue;
				}
				match = true;
				i++;
			}
		}
		else
		{
			// standard case
			while (i < len)
			{
				if (separatorChars.indexOf(text.charAt(i)) >= 0)
				{
					if (match)
					{
						if (sizePlus1++ == -1)
						{
							i = len;
						}
						list.add(text.substring(start, i));
						match = false;
					}
					start = ++i;
					continue;
				}
				match = true;
				i++;
			}
		}
		// The last token has no separator after it, so it is added here.
		if (match)
		{
			list.add(text.substring(start, i));
		}
		return (String[]) list.toArray(new String[list.size()]);
	}	
}
