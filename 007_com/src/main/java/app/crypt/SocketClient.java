/*
 * Sends one CRLF-terminated line to a TCP host and returns what ClientUtils.readAll reads back,
 * with each blocking read limited to 15 seconds.
 */
package app.crypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SocketClient {
	private int timeoutMillis = 1000 * 15;
	
	public final String sendAndReceive(InetAddress host, int port, String put) 
	throws UnknownHostException, IOException {
		Socket socket = new Socket(host, port);
		socket.setSoTimeout(timeoutMillis);
		OutputStream os = socket.getOutputStream();
		// The bytes come from the platform default charset.
		os.write((put + "\r\n").getBytes());
		os.flush();
		InputStream is = socket.getInputStream();
		String response = ClientUtils.readAll(is);
		socket.close();
		return response;
	}
}
