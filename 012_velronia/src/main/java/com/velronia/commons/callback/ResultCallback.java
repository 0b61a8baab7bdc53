package com.velronia.commons.callback;

import com.velronia.commons.util.OperationResult;

/**
 * Interface for communicating back with a client (the object that created the object that's
 * implementing this interface)
 */
public interface ResultCallback {
	
	/**
	 * Tells the client about the result of an operation
	 * 
	 * @param status result of the operation
	 */
	public void onResult(OperationResult status);
}
