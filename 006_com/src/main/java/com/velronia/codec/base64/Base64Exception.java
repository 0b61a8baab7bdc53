/*
 * Checked exception for Base64 errors, created with or without a message.
 */
package com.velronia.codec.base64;

/**
 *
 * @summary Base 64 Exceptions.
 *
 */
final public class Base64Exception extends Exception {
	public Base64Exception() {
		super();
	}

	public Base64Exception(String message) {
		super(message);
	}
};
