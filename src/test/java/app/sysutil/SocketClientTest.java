package app.sysutil;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketClientTest {

	@Test
	public void sendsOneLineAndReadsTheReplyUntilThePeerCloses() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread peer = new Thread(new Runnable() {
			public void run() {
				try {
					Socket s = server.accept();
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					OutputStream out = s.getOutputStream();
					out.write(("status of " + line + "\r\nok\r\n").getBytes());
					s.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		peer.start();
		try {
			String reply = SocketClient.sendAndReceive(InetAddress.getLoopbackAddress(), server.getLocalPort(), "dls /tmp");
			assertEquals("status of dls /tmp" + System.getProperty("line.separator") + "ok", reply);
		} finally {
			peer.join(5000);
			server.close();
		}
	}
}
