package com.velronia.syncrify.client;

import org.apache.commons.httpclient.Header;
import com.velronia.commons.exception.VelroniaException;
import org.apache.commons.httpclient.ProtocolException;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.protocol.EmptyMessage;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.ErrorResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Class to ping the server repeatedly once the connection is established with the server. 
 */
public class ServerPinger {
	/**
	 * Number of retries
	 */
	int retries = 10;
	/**
	 * Version of the protocol
	 */
	private int protocolVersion;
	/**
	 * Client ID
	 */
	private long clientId;
	/**
	 * URL of the receiving servlet on the server
	 */
	private String serverUrl;
	/**
	 * Flag to signal if the pinging was stopped
	 */
	boolean stopped = false;
	private Thread pingThread = null; 

	/**
	 * @param protocolVersion
	 * @param clientId
	 * @param servletUrl
	 */
	public ServerPinger(int protocolVersion, long clientId, String servletUrl) {
		this.protocolVersion = protocolVersion;
		this.clientId = clientId;
		this.serverUrl = servletUrl;
	}
	
	/**
	 * Send a single "ping" request to the server
	 */
	public final void ping() {
        try {
        	// A new connection per ping; nothing is reused between calls.
        	ServerConnection multiRead = new ServerConnection();	// Create for every call
			URLConnection conn = multiRead.openConnection2(serverUrl, 1);
			
            //////////////////////////////////////////////////////////////////
	        // Send the message header to the server  
	        //////////////////////////////////////////////////////////////////
	        OutputStream out = conn.getOutputStream();
        	EmptyMessage reply = new EmptyMessage(protocolVersion, clientId);
	        reply.send(out);

		    //////////////////////////////////////////////////////////////////
	        // Read the input from the server now 
	        //////////////////////////////////////////////////////////////////
	        ProtocolMessage handshakeResponse = ProtocolMessage.read(conn.getInputStream());
		    // Protocol number 1 carries an error text in an ErrorResponse; 5 is the only
		    // success. Any other reply is dropped without logging.
		    if (handshakeResponse.getOperationCode() == 1){
		    	ErrorResponse msg = (ErrorResponse)handshakeResponse;
		    	Logger2.log(Logger2.WARN, "ServerPinger", "Pinger returned an error: " + msg.getMessage());
				return;
			} else if (handshakeResponse.getOperationCode() != 5) {
				return;
			} else {
				Logger2.log(Logger2.DEBUG, "ServerPinger", "Pinged successfully");
			}
		    
        } catch (MalformedURLException e) {
        	Logger2.log(Logger2.ERROR, "ServerPinger", "Unable to ping server. Malformed URL: " + e.getMessage());
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, "ServerPinger", "Unable to ping server. IO Exception: " + e.getMessage());
		} catch (VelroniaException e) {
			Logger2.log(Logger2.ERROR, "ServerPinger", "Unable to ping server. Generic Error: " + e.getMessage());
		}
	}
	
	/**
	 * Start the pinging 
	 */
	public final void start() {
		Logger2.log(Logger2.DEBUG, "ServerPinger",  "Will start pinging");
		ServerPingTask serverPingTask = new ServerPingTask(this);
		pingThread = new Thread(serverPingTask);
		pingThread.start();
	}
	
	/**
	 * Halt the server pinging
	 */
	public final void stop() {
		// Sets the flag before interrupting so a ping task that wakes from the interrupt sees
		// stopped and can end.
		stopped = true;
		if (pingThread != null) {
			pingThread.interrupt();
			Logger2.log(Logger2.DEBUG, "ServerPinger", "Pinger stopped");
		}
	}

	private ServerPinger() {
	}
	
	/**
	 * Reads a line of bytes from the stream and decodes it to a string,
	 * stripping a trailing LF or CR LF.
	 *
	 * @param stream the stream to read from
	 * 
	 * @return a line of text decoded to a string, or null if nothing was read
	 * 
	 * @throws IOException if an IO problem occurs.
	 */
	public static String readLine(final InputStream stream) throws IOException {
		// Returns null only at end of stream with no bytes; an empty line such as "\r\n" gives "".
		Logger2.log(Logger2.DEBUG, "com.velronia.commons.net.httpclient.HttpParser", "enter HttpParser.readLine()");

		byte[] rawdata = null;
		rawdata = readRawLine(stream);
		if (rawdata == null) {
			return null;
		}
		// strip CR and LF from the end
		int len = rawdata.length;
		int offset = 0;

		// Strips LF or CR LF only; a lone trailing CR is kept. For "ab\r\n" (len 4) offset is 2,
		// so "ab" is decoded.
		if (len > 0) {
			if (rawdata[len - 1] == 10) {
				offset++;
				if (len > 1) {
					if (rawdata[len - 2] == 13) {
						offset++;
					}
				}
			}
		}
		return RegexUtil.decodeAscii(rawdata, 0, len - offset);
	}

	/**
	 * Reads the bytes of a line including the trailing LF.
	 *
	 * @param stream
	 *            InputStream to read line from
	 * @return a <code>byte </code> array, or null if nothing was read
	 * @throws IOException
	 *             if there is an error reading from the stream
	 */
	private static byte[] readRawLine(final InputStream stream)
			throws IOException {
		Logger2.log(Logger2.DEBUG, "com.velronia.commons.net.httpclient.HttpParser", "enter HttpParser.readRawLine()");

		byte buf[] = null;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int ch;
		// Reads one byte at a time up to and including LF, so no bytes after the line are consumed
		// from the stream.
		while ((ch = stream.read()) >= 0) {
			out.write(ch);
			if (ch == 10) {
				break;
			}
		}

		if (out.size() == 0) {
			buf = null;
		} else {
			buf = out.toByteArray();
		}

		return buf;
	}

	/**
	 * Parses headers from the given stream until an empty line or the end of
	 * the stream. Lines starting with a space or a tab continue the value of
	 * the previous header.
	 * 
	 * @param is
	 *            the stream to read the headers from.
	 * @throws IOException
	 */
	public static Header[] parseHeaders(
			final InputStream is) throws IOException {
		Logger2.log(Logger2.DEBUG, "com.velronia.commons.net.httpclient.HttpParser", "enter HeaderParser.parseHeaders(HttpConnection, HeaderGroup)");

		String name = null;
		StringBuffer value = null;
		String line = null;
		ArrayList headers = new ArrayList();

		for (;;) {
			line = readLine(is);
			if (line == null || line.length() < 1) {
				break;
			}
			// Parse the header name and value
			// Check for folded headers first
			// Detect LWS-char see RFC2616, sec 4.2
			// "Header fields can be extended over multiple lines by preceding
			// each
			// extra line with at least one SP or HT, though this is not
			// recommended."
			if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
				// A folded line with no header before it is dropped.
				if (value != null) {
					// continuation of the value, i.e. next line of folded value
					value.append(' ');
					value.append(line.trim());
				}
				continue;
			}
			// New header detected
			// flush out previous values
			if (name != null) {
				// A header is added only once the next header line or the end is reached, because
				// folded lines may still extend its value.
				headers.add(new Header(name, value.toString()));
				name = null;
			}

			final int colon = line.indexOf(":");
			// Any non-folded, non-empty line without a colon aborts the whole parse.
			if (colon < 0) {
				throw new ProtocolException("Unable to parse header: " + line);
			}
			name = line.substring(0, colon).trim();
			value = new StringBuffer(line.substring(colon + 1).trim());
		}

		// flush out last new header
		if (name != null) {
			headers.add(new Header(name, value.toString()));
		}
		return (Header[])headers.toArray(new Header[headers.size()]);
	}
}
