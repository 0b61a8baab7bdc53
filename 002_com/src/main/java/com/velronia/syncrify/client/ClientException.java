package com.velronia.syncrify.client;

/**
 * Exception raised by the client with a detail message.
 */
public final class ClientException extends Exception {
	
	/**
	 * Holds only a message, with no cause.
	 */
	public ClientException(String message) {
		super(message);
	}
}
