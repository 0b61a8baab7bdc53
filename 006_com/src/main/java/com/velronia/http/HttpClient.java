package com.velronia.http;

import com.velronia.archive.Base64;
import com.velronia.logging.Logger2;
import com.velronia.sync.FileSyncEntry;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpClient
{
	private String cookie;
	public HttpURLConnection openConnection2(String url, int type) throws IOException 
	{
		URL location = new URL(url);

		// First open a connection to that location
		HttpURLConnection connection  = (HttpURLConnection) location.openConnection();

		// getProxyUsername and getProxyPassword are called without a null check, so an override
		// returning a non-empty host must also return non-null credentials. With the defaults here
		// the host is null and the header is skipped.
		if (getProxyHost() != null && getProxyHost().trim().length() > 0 && getProxyUsername().length() > 0 && getProxyPassword().length() > 0)
		{
	    	String username = getProxyUsername();
	    	String password = getProxyPassword();
	    	
	    	String creds = username + ":" + password;
			String unencodedCreds = new String(creds);
			// Uses the platform default charset for the credential bytes, so non-ASCII names
			// encode differently per machine.
			String encodedCreds = new String(Base64.encode(unencodedCreds.getBytes()));
			connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedCreds);		
		}

		// Set the various properties of the connection. In our case, we will need both the input and output
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setDefaultUseCaches(false);
		
		if (cookie != null && cookie.length() > 0)
		{
			connection.setRequestProperty("Cookie", cookie);
		}
		
		// Any type other than BINARY or TEXT leaves Content-Type unset; fetchText passes 3 for
		// exactly that.
		if (type == HttpClient.BINARY)
		{
			connection.setRequestProperty("Content-Type", "application/octet-stream");
		} else if (type == HttpClient.TEXT) {
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");      		
		}			
		
		// An empty property value, or an absent one, means no user-agent header is sent.
		String userAgent = System.getProperty("velronia.http.user.agent", "");
		if (userAgent.length() > 0)
		{
			connection.setRequestProperty("user-agent", userAgent);
		}
		
		return connection;
	}
	
	protected String getProxyHost()
	{
		return null;
	}

	protected String getProxyPassword()
	{
		return null;
	}
	
	protected String getProxyUsername()
	{
		return null;
	}
	
	private static final int TEXT   = 2;
	@SuppressWarnings("unused")
	private static final int BINARY = 1;

	public final String fetchText( String    url ) throws IOException 
	{
		// Get an HTTPURL connection based on the
		// URL that is being passed in the call (no Content-Type is set)
		final HttpURLConnection httpConnection = openConnection2(url, 3);

		// Get the output writer for writing output to the URL connection
		final OutputStreamWriter o = new OutputStreamWriter(httpConnection.getOutputStream());

		// Wrap the connection and its streams in a HttpConnection object
		HttpConnection httpConn = new HttpConnection(this);
		httpConn.connection = httpConnection;
		// getInputStream sends the request and waits for the response, so nothing can be written
		// to o after this point.
		httpConn.input = httpConnection.getInputStream();
		httpConn.output = o;

		// Now read the response as text using the default encoding.
		StringBuffer	buffer = new StringBuffer( 4096 );
		String			data;	
		
		BufferedReader reader 	= new BufferedReader( new InputStreamReader( httpConn.getInput() ) );

		while ((data = reader.readLine()) != null) 
		{
			buffer.append( data ).append("\r\n");
		}

		// Closing the wrapped streams first, then the reader, which closes the same input stream
		// again.
		httpConn.closeStreams();
		reader.close();
		// Send the response back
		return buffer.toString();
	}

	/**
	 * Keys and values must be Strings; a null key or value fails in URLEncoder.encode. An empty
	 * map posts an empty body.
	 */
	public final HttpConnection openPostForm(String url, final Map m) throws IOException {
		final HttpURLConnection http = openConnection2(url, HttpClient.TEXT);

		URLConnection urlConnection = http;
		Iterator it = m.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (it.hasNext())
		{
			String key = (String)it.next();
			String val = (String)m.get(key);

			// The separator goes only between pairs; e.g. {a=1, b=x y} becomes a=1&b=x+y, in the
			// map's iteration order.
			if (sb.length() > 0)
			{
				sb.append("&");
			}

			sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append( URLEncoder.encode(val, "UTF-8") );
		}

		// The body is already percent-encoded ASCII, so the writer's default charset cannot alter
		// it.
		final OutputStreamWriter o = new OutputStreamWriter(urlConnection.getOutputStream());
		o.write(sb.toString());
		o.flush();


		HttpConnection rc =  new HttpConnection(this);
		rc.connection = http;
		// Must come after flush; the request is sent here and the caller owns closing the returned
		// streams.
		rc.input = http.getInputStream();
		rc.output = o;

		return rc;
	}


	public final byte[] postFormBytes( String url, Map data ) throws IOException {
		final HttpConnection httpConn = openPostForm(url, data);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[]				  buf = new byte[1024];
        int                   count = 0;
        // Reads in 1024-byte chunks until end of stream, so the whole response is held in memory.
        while ((count = httpConn.getInput().read( buf, 0, 1024 )) != -1)
        {
            out.write( buf, 0, count );
        }

 		httpConn.closeStreams();
		return out.toByteArray();
	}


	public final String postFormText( String url, Map data ) throws IOException {
		return postFormWithCharset(url, data, null);
	}


	/**
	 * Post HTTP form data with specific encoding
	 * @param url URL to fetch
	 * @param data key-value pairs representing the form elements
	 * @param charset The character set to use, for example "utf-8"; if null use default encoding
	 * @return The returned text
	 * @throws IOException
	 */
	public final String postFormWithCharset( String url, Map data, String charset ) throws IOException {
		final HttpConnection httpConn = openPostForm(url, data);

		StringBuffer buffer = new StringBuffer();
		String data_read = "";

		BufferedReader reader;
		if (charset != null) {
			reader = new BufferedReader( new InputStreamReader( httpConn.getInput(), charset) );
		} else {
			reader = new BufferedReader( new InputStreamReader( httpConn.getInput() ) );
		}


		// Line endings are normalised to \r\n, so a last line without a terminator still gains
		// one.
		while ((data_read = reader.readLine()) != null)
		{
			// Default to \r\n
			buffer.append(data_read).append("\r\n");
		}

		//  Now read the cookie set in the response and populate it to the request
		String cookie = httpConn.getConnection().getHeaderField("Set-Cookie");
		// Only the first Set-Cookie header is inspected; only a JSESSIONID match replaces the
		// stored cookie, otherwise the old one stays.
		if (cookie != null && cookie.length() != 0)
		{
			cookie = FileSyncEntry.regexExtract(cookie, "JSESSIONID=[^ ;]*");  // TODO: we probably don't want to hard code this pattern

			if (cookie != null && cookie.length() > 0)
			{
				Logger2.log(Logger2.DEBUG, this, "JSESSIONID received");
				// Later requests from this client send this value as the Cookie header.
				this.cookie = cookie;
			}
		}

		reader.close();
		httpConn.closeStreams();

		return buffer.toString();
	}

}
