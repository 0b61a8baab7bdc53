package com.velronia.syncrify.client;

/**
 * Holds a pair of integers.
 */
public final class IntPair {
	/**
	 * Both bounds start at zero until set.
	 */
	int low = 0;
	int high = 0;

	/**
	 * Initializes this object
	 */
	IntPair () {}
}
