/*
 * Unchecked exception carrying only a message; callers need not declare or catch it.
 */
package com.velronia.commons.exception;

public class VelroniaRuntimeException extends RuntimeException {

	public VelroniaRuntimeException(String m) {
		super(m);
	}

}
