/*
 * Checked exception that carries an integer code with its message; the code stays 0 unless the
 * message-and-code constructor is used.
 */
package com.velronia.common.error;

public final class CodedException extends Exception {
	private int code;
	
	public CodedException(String message) {
		super(message);
	}
	
	public CodedException(String message, int code) {
		super(message);
		this.code = code;
	}
	
	public CodedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public final int getCode() {
		return code;
	}
}
