package com.velronia.commons.exception;

/**
 * Thrown when a value handed in (a parameter, a setting, a request field) is not valid.
 */
public class InvalidInputException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidInputException(String message) {
		super(message);
	}
}
