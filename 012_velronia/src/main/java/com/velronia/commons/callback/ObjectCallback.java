package com.velronia.commons.callback;

/**
 * Used to return an error code and an object
 *
 */
public interface ObjectCallback {

	/**
	 * Called to return an object along with an integer (error-code).
	 * 
	 * @param errorCode		Error code
	 * @param returnObject	Object to return
	 */
	public void onEvent(int errorCode, Object returnObject);
	
}
