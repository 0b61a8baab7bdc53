package com.velronia.commons.callback;

import java.net.Socket;

/**
 * Interface for creating handlers for sockets 
 *
 */
public interface SocketHandlerFactory {
	
	/**
	 * Creates a handler for a socket
	 * @param socket socket to create the handler 
	 * @return the action (handler)
	 */
	public Action createHandler(Socket socket);
}//interface SocketHandlerFactory
