package com.velronia.syncrify.client;

/**
 * A catch all exception for the issues faced by the client.
 *
 */
public final class ClientException extends Exception {
	/**
	 * The message is the only content; no cause is kept.
	 */
	public ClientException( String errMsg ) {
		super(errMsg);
	}
}
