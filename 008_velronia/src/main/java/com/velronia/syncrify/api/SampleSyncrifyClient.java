package com.velronia.syncrify.api;

import java.io.File;
import java.util.List;

/**
 * This is a sample main class that implements the StatusViewer interface and demonstrates how to use the API 
 *
 */
public class SampleSyncrifyClient implements StatusViewer {

	/**
	 * The argument count picks the demo. One runs a profile. Three list differences for a starting
	 * point and its immediate subdirectories. Any other count synchronizes with fixed parameters.
	 */
	public static void main(String[] args) {

//		This is an example of how a profile is executed
		if (args.length == 1) {
			SampleSyncrifyClient sampleClient = new SampleSyncrifyClient();
			String profile = args[0];
			SyncrifyAPI api = new SyncrifyAPI(sampleClient);
			api.executeProfile(profile);
		} else if (args.length == 3) {
//			This is an example of how to compute the differences between a profile and a source file hierarchy
			SampleSyncrifyClient sampleClient = new SampleSyncrifyClient();
			String profile = args[0];
			String path = args[1];
			String startingPoint = args[2];
			File startingPointFileHandle = new File(startingPoint);
			if (!startingPointFileHandle.exists()) {
				System.out.println("Invalid starting point specified.");
				return;
			}
	
			SyncrifyAPI api = new SyncrifyAPI(sampleClient);		
			List listOfDiffs = api.computeFileDiff(profile, path, startingPointFileHandle, false);
			
			// Null means the profile did not load or the listing failed, and the error has already
			// gone to displayError.
			if (listOfDiffs == null) return;
			for (int i=0; i < listOfDiffs.size(); i++) {
				System.out.println(((FileStatusHolder) listOfDiffs.get(i)).toString());				
			}

			// Only the direct child directories are visited; deeper levels are not scanned.
			File[] listOfStartingPoints = startingPointFileHandle.listFiles();
			for (int i=0; i < listOfStartingPoints.length; i++) {
				if (listOfStartingPoints[i].isDirectory()) {
					listOfDiffs = api.computeFileDiff(profile, path, listOfStartingPoints[i], false);
					// A failed listing skips only that subdirectory.
					if (listOfDiffs == null) continue;
					for (int j=0; j < listOfDiffs.size(); j++) {
						System.out.println(((FileStatusHolder) listOfDiffs.get(j)).toString());				
					}
				}
			}
			

		} else {
			
//			This is an example of how to set the parameters programmatically before allowing the framework to perform the synchronization
			SampleSyncrifyClient sampleClient = new SampleSyncrifyClient();
			ParameterHolder params = new ParameterHolder();
			params.setCompressionEnabled(true);
			params.setDeleteFilesFromServer(false);
			params.setPassword("secret");
			params.setServerPath("files");
			params.setServerUrl("http://localhost:5800");
			params.setStartingFile(new File("c:\\FolderToSync"));
			params.setDirection(0);
			params.setUserId("backup.user@sample.example");
	
			SyncrifyAPI api = new SyncrifyAPI(sampleClient);		
			api.synchronizeFiles(params);
		}

	}

	@Override
	public void backupCompleted(boolean isSuccessful, long sentBytes) {
		System.out.println("Backup completed " + ((isSuccessful) ? "successfully" : "with errors"));

	}

	@Override
	public void displayError(String msg) {
		System.err.println(msg);
	}

	@Override
	public void displayInfoMessage(String msg) {
		System.out.println(msg);
	}

	@Override
	public void displayStatus(String msg) {
		System.out.println(msg);
	}

	/**
	 * Codes 1 to 5 have labels, and any other value prints as "Error".
	 */
	@Override
	public void fileProcessed(String code, int status, long bytesSent) {
		String statusText = "Error";	
		switch(status) {
			case 1:
				statusText = "No change";
				break;
			case 2:
				statusText = "Partial file";
				break;
			case 3:
				statusText = "Entire file";
				break;
			case 4:
				statusText = "Deleted from server";
				break;
			case 5:
				statusText = "Restored";
				break;
		}

		
		System.out.println(code + " [" + statusText  + "] - " + bytesSent + " bytes.");
	}
	
}
