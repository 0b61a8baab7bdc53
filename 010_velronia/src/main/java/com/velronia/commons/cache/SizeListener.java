package com.velronia.commons.cache;

/**
 * Receives size changes.
 */

public interface SizeListener
{
	/**
	 * Width and height arrive together in one call.
	 */
	public void onSizeChanged(int width, int height);
}
