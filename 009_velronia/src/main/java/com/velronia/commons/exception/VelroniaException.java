package com.velronia.commons.exception;

/**
 * The server's checked exception. It may carry an error code that tells the caller what went
 * wrong (e.g. 1 out of disk space, 2 quota exceeded, 100 not a DR slave); 0 when none is given.
 */
public class VelroniaException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public VelroniaException(String message) {
		this(message, 0);
	}

	public VelroniaException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public VelroniaException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = 0;
	}

	/**
	 * @return	The error code given when this exception was created, 0 if none
	 */
	public final int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return	Same as {@link #getErrorCode()}
	 */
	public final int getCode() {
		return errorCode;
	}
}
