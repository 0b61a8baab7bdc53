package app.sync.support;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import com.velronia.syncrify.client.JobStatusMessage;
import errors.SyncException;
import com.velronia.logging.Logger2;
import network.FileNameUtil;

/**
 * Sends a message to the LocalMonitor over UDP and optionally waits for its response.
 */
public final class UdpMessenger {

	/**
	 * Sends the message to LocalMonitor. If wait for response flag is set to true, then a JobStatusMessage is expected from the remote side
	 * @param message
	 * @param timeoutInMilliseconds
	 * @param waitForResponse
	 * @throws IOException
	 * @return The response received from LocalMonitor or null if there was no response
	 */
	public final JobStatusMessage sendMessage( final JobStatusMessage message, final int timeoutInMilliseconds, final boolean waitForResponse ) throws IOException {

		int port = com.velronia.syncrify.client.ClientConfig.getInstance().getPort();
		// A zero or negative port disables messaging, and nothing is sent.
		if ( port <= 0 ) return null;

		// Send information using UDP packet
		DatagramSocket dSocket = new DatagramSocket();
		// Bounds the receive below. A value of 0 waits indefinitely.
		dSocket.setSoTimeout( timeoutInMilliseconds );

		// Prepare the data and send the information			
		byte [] buffer = message.toBytes(); 

		// Send the message
		InetAddress ia = FileNameUtil.getBroadcastAddress();
		if ( Logger2.isEnabled( "UDPMessenger" ) ) {
			Logger2.log( Logger2.DEBUG, "UDPMessenger", "-------------------------------------------------" );
			Logger2.log( Logger2.DEBUG, "UDPMessenger", "InetAddress: " + ia.toString() + ", port: " + port + ", buffer length: " + buffer.length );
		}
		DatagramPacket dpSend = new DatagramPacket(buffer, buffer.length, ia, port );
		int actual = dpSend.getPort();
		if (actual != port) Logger2.log( Logger2.WARN, this, "Actual port does not equal desired port. Actual: " + actual + ", desired: " + port );

		dSocket.send(dpSend);
		if ( Logger2.isEnabled( "UDPMessenger" ) ) Logger2.log( Logger2.DEBUG, "UDPMessenger", "UDP Package sent" );

		// Is the code required to wait for the response?
		if ( !waitForResponse ) {
			// In send-only mode the socket is closed at once and null is returned.
			dSocket.close();
			return null;
		}

		// Create the datagram packet for receving the response
		buffer = new byte[512];
		if ( Logger2.isEnabled( "UDPMessenger" ) ) Logger2.log( Logger2.DEBUG, "UDPMessenger", "Creating packet for response" );
		// Responses longer than 512 bytes are cut to the buffer length.
		DatagramPacket dpRcv = new DatagramPacket(buffer, buffer.length );
		if ( Logger2.isEnabled( "UDPMessenger" ) ) Logger2.log( Logger2.DEBUG, "UDPMessenger", "Receiving package port: " + dpRcv.getPort() + ", socket local port: " + dSocket.getLocalPort() + ", socket port: " + dSocket.getLocalPort() );
		// Waits ("blocking" call) for the response to come
		try {
			// A timeout raises SocketTimeoutException, an IOException. It is logged and rethrown,
			// and the finally closes the socket either way.
			dSocket.receive(dpRcv);
			String answer = new String( dpRcv.getData(), 0, dpRcv.getLength());
			if ( Logger2.isEnabled( "UDPMessenger" ) ) Logger2.log( Logger2.DEBUG, "UDPMessenger", "Received: " + answer );
			
		} catch ( IOException ioe ) {
			Logger2.log( Logger2.DEBUG, "UDPMessenger", "Unable to connect to service: " + ioe.getMessage() );
			throw ioe;
			
		} finally {
			dSocket.close();
		}

		try {
			// Decoded with the platform default charset. A response that cannot be parsed is
			// logged and null is returned.
			return new JobStatusMessage( new String( dpRcv.getData(), 0, dpRcv.getLength()) );
		} catch ( SyncException se ) {
			Logger2.log( Logger2.WARN, this, "Unable to contact localMonitor. " + se.getMessage() );
		}

		return null;
	}
}
