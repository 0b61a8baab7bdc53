package com.velronia.commons.callback;

/**
 * Callback interface for returning a pair of integers
 *
 */
public interface IntPairCallback {

	/**
	 * Called to return two integers
	 * 
	 * @param width		Width of something like a photo or an image
	 * @param height	Height of a photo or an image
	 */
	public void onDimensions(int width, int height);
}
