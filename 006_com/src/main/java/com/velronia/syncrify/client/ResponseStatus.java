package com.velronia.syncrify.client;

/**
 * Status of the response such as code and message
 */
public final class ResponseStatus {
	/**
	 * Status code associated with the response. It is -1 if no code is set.
	 */
	private int code = -1;
	/**
	 * Title associated with the status
	 */
	private String title;
	/** 
	 * Status Message
	 */
	private String message;

	/**
	 * Access the code
	 */
	public final int getCode() {
		return code;
	}

	/**
	 * Access the message
	 */
	public final String getMessage() {
		return message;
	}
	
	public final String getTitle() {
		return title;
	}
	
	/**
	 * True once setCode has stored any value other than -1, which is the "no code" marker.
	 */
	public final boolean hasCode() {
		if (code != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Set the status code
	 */
	protected final void setCode(int code) {
		// Passing -1 makes hasCode report no code again.
		this.code = code;
	}
	
	/**
	 * Set the message
	 */
	protected final void setMessage(String message) {
		this.message = message;
	}
	
	protected final void setTitle(String title) {
		this.title = title;
	}
}
