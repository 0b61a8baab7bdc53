package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.Socket;

/**
 * The default class for socket factory.
 * 
 *
 */
public class SocketFactory {
	
	/**
	 * Creates a new socket and returns it
	 * 
	 * @param stServer the server to create the socket for
	 * @param iPort the port to create the socket for
	 * 
	 * @exception IOException @see Socket
	 * 
	 */
	public Socket createSocket(String stServer, int iPort) throws IOException {
		
		// Opens a plain blocking connection to the host and port; unknown hosts and refused
		// connections surface as IOException.
		return new Socket(stServer, iPort ) ;
		
	}

}
