/*
 * Sends one CRLF-terminated text message over a fresh TCP connection and returns the reply read by
 * FileUtils.readStream, closing the socket afterwards.
 */
package app.sysutil;
import com.velronia.crypto.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class SocketClient {
	public static String sendAndReceive(InetAddress address, int port, String msg) throws UnknownHostException, IOException {
		Socket socket = new Socket(address, port);
		OutputStream out = socket.getOutputStream();
		// The CRLF marks the end of the message, and getBytes uses the platform default charset.
		out.write((msg + "\r\n").getBytes());
		out.flush();
		InputStream inp = socket.getInputStream();
		String reply = FileUtils.readStream(inp);
		socket.close();
		return reply;
	}
}
