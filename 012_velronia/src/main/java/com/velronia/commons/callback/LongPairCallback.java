package com.velronia.commons.callback;

/**
 * Callback interface for returning a pair of long values
 *
 */
public interface LongPairCallback {

	/**
	 * Called to return two long values e.g., start and end time
	 * @param val1		Value 1
	 * @param val2		Value 2
	 */
	public void onInterval(long val1, long val2);
	
}
