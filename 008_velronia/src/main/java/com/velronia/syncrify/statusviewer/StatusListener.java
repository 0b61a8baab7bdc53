package com.velronia.syncrify.statusviewer;

/**
 * Window holding the job status panel; the panel moves it while dragged and hides it on exit.
 */

public interface StatusListener {
	
	/**
	 * Moves the status window so its top left corner is at the given screen position.
	 * 
	 * @param x
	 * @param y
	 */
	void moveTo(int x, int y);

	/**
	 * Clears the last status.
	 */
	void clearStatus();
}
