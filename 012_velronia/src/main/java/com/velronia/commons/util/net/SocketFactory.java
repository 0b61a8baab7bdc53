package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Creates client sockets. Subclasses may override the way sockets are created.
 * 
 *     
 */
public class SocketFactory {

	/**
	 * Creates a client socket connected to the given host and port
	 * 
	 * @param host
	 * @param port
	 * 
	 * @throws IOException
	 * 
	 * @return Socket
	 */
	public Socket createSocket(String host, int port) throws IOException {
		// Connects with no connect timeout, so an unreachable host blocks until the operating
		// system gives up.
		return new Socket(host, port);
	}
}
