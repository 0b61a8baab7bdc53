package com.velronia.syncrify.client;

/**
 * A simple class to hold the error message and error state 
 */
public final class ErrorState {
	/**
	 * Message associated with this error state
	 */
	private String message;
	/**
	 * Flag signalling if the caller is in normal state or in error state
	 */
	private boolean error = false;

	/**
	 * Access the message associated with error state
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * Access error flag
	 */
	public final boolean isError() {
		return error;
	}

	/**
	 * Set the error flag
	 */
	public final void setError(boolean error) {
		// The flag and message are set separately, so a message may be present while the flag is
		// false.
		this.error = error;
	}

	/**
	 * Set message to be associated with the error state
	 */
	public final void setMessage(String message) {
		this.message = message;
	}
}
