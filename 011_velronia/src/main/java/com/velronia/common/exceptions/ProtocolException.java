package com.velronia.common.exceptions;

/**
 * Thrown when data read from the server does not follow the protocol (bad length, early end of
 * stream, a line that cannot be parsed).
 */
public class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtocolException(String message) {
		super(message);
	}
}
