package com.velronia.commons.cache;

import java.net.Socket;

/**
 * Creates connection handlers for incoming connections.
 */

public interface ConnectionHandlerFactory
{
    /**
     * Creates a new connection handler for the given socket.
     */
	public ConnectionHandler createHandler(Socket socket);
}
