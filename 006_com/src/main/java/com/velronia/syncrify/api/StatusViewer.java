/*
 * Callback contract through which listeners pass progress, errors and completion to an embedding
 * application. The ACTION_ codes are the values SampleSyncrifyClient matches against
 * fileProcessed's action argument.
 */
package com.velronia.syncrify.api;

/**
 * Used when an application wants to display information to the user
 */
public interface StatusViewer {
		
    public static final int ACTION_NO_CHANGE = 1;
    public static final int ACTION_MODIFIED	= 2;  
    public static final int ACTION_DOES_NOT_EXIST_ON_SERVER = 3;
    public static final int ACTION_DELETED_FROM_SERVER = 4; 
    public static final int ACTION_DOWNLOAD_TO_CLIENT = 5;
	
    public boolean aborted();
    public void backupCompleted(int exitCode, long timeToCompleteInMillis);
    public void displayError(String str);
    public void displayInfoMessage(String str);
	public void displayStatus(String str);
	public void fileProcessed(String fileName, int action, long bytes);
}
