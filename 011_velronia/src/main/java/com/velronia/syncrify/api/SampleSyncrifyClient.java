/*
 * Sample client that fills a ParameterHolder with a fixed server URL, user, local folder and
 * options, then runs one synchronization through SyncrifyAPI. It passes itself as the
 * StatusViewer, so status text goes to standard output and errors to standard error. Completion
 * prints only success or failure, without the elapsed time.
 */
package com.velronia.syncrify.api;

import java.io.File;

public class SampleSyncrifyClient implements StatusViewer {

	public static void main(String[] args) {
		StatusViewer statusViewer = new SampleSyncrifyClient();
		SyncrifyAPI syncrifyAPI = new SyncrifyAPI(statusViewer);
		
		ParameterHolder parameterHolder = new ParameterHolder();
		parameterHolder.setCompressionEnabled(true);
		parameterHolder.setDeleteFilesFromServer(false);
		parameterHolder.setPassword("secret");
		parameterHolder.setServerPath("files");
		parameterHolder.setServerUrl("http://localhost:5800");
		parameterHolder.setStartingFile(new File("c:\\FolderToSync"));	
		parameterHolder.setSynchronizFiles(true);
		parameterHolder.setUserId("tester@company.example");
		
		syncrifyAPI.synchronizeFiles(parameterHolder);
	}
	
	@Override
	public void backupCompleted(boolean pSuccess, long pLog) {
		System.out.println("Backup completed " + (pSuccess? "successfully" : "with errors"));
	}

	@Override
	public void displayError(String pMessage) {
		System.err.println(pMessage);
	}

	@Override
	public void displayStatus(String pMessage) {
		System.out.println(pMessage);
	}

}
