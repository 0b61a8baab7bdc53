/*
 * Receives sync status text, error text, and completion with a success flag and a time value.
 */
package com.velronia.syncrify.api;

public interface StatusViewer {
	void backupCompleted(boolean pSuccess, long pTimeTakenInMills);
	void displayError(String pMessage);
	void displayStatus(String pMessage);
}
