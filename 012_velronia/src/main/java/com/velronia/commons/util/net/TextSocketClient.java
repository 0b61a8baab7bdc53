package com.velronia.commons.util.net;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A SocketClient that sends a single text command to the server and reads the whole
 * reply as text, in blocks of characters.
 * 
 *     
 */
public class TextSocketClient extends SocketClient {

	private transient StringBuffer buffer;
	private transient char[] charBuffer = new char[1024];

	public TextSocketClient() {
		super();

		buffer = new StringBuffer(64);

		// The default port used when connecting without one.
		setDefaultPort( 79 );
	}

	/**
	 * Send this command to the server and return the result.
	 * 
	 * @param whole not used; the "/W" prefix is never sent
	 * @param command
	 * @return result
	 * @throws IOException 
	 */
	public final String sendRequest(boolean whole, String command) throws IOException {

		StringBuffer sb = new StringBuffer(charBuffer.length);

		// send command to server.
		buffer.setLength(0);

		boolean sendWhole = false;
		// Always false, so the "/W " prefix is never sent whatever the whole argument says.
		if (sendWhole) {
			buffer.append("/W ");
		}

		buffer.append(command);
		buffer.append("\r\n");

		DataOutputStream d = new DataOutputStream(new BufferedOutputStream(output, 1024));
		// writeBytes keeps only the low byte of each char, so the command must be ASCII or
		// Latin-1.
		d.writeBytes(buffer.toString());
		d.flush();

		BufferedReader reader = new BufferedReader(new InputStreamReader(input));

		int read = -1;
		int unit = charBuffer.length;
		// Reads until the server closes the stream. The socket timeout is set to 0, so a silent
		// server blocks this call forever.
		for (;;) {
			read = reader.read(charBuffer, 0, unit);
			if (read <= 0) {
				break;
			}
			sb.append(charBuffer, 0, read);
		}

		// Closing the reader closes the socket input stream too, so the client cannot be reused
		// without reconnecting.
		reader.close();

		return sb.toString();
	}
}
