package com.velronia.commons.cache;

/**
 * Handles a single incoming connection.
 */

public interface ConnectionHandler
{
	/**
	 * Takes no arguments, so a handler must keep the socket it was created with.
	 */
	public void handle();
}
