package com.velronia.common.exceptions;

/**
 * Thrown when a buffer is given a size or content it cannot hold.
 */
public class BufferException extends Exception {

	public BufferException(String message) {
		super(message);
	}
}
