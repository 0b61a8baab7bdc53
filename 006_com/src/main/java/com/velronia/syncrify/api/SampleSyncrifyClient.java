/*
 * Command-line example that drives SyncrifyAPI with itself as the StatusViewer. It prints every
 * callback to standard output, except displayError, which goes to standard error. The argument
 * count in main picks one of three flows.
 */
package com.velronia.syncrify.api;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

public class SampleSyncrifyClient implements StatusViewer {

    // One argument: runs the named profile.
    // Three arguments: profile name, server path and starting folder; compares the folder
    // and its direct subfolders with the server.
    // Otherwise: synchronizes a sample folder with a sample server.
    public static void main(String[] args) {

    	if (args.length == 1) {
    		SampleSyncrifyClient ssc = new SampleSyncrifyClient();
    		String profileName	= args[0];
        	SyncrifyAPI syncApi = new SyncrifyAPI(ssc);
        	syncApi.executeProfile(profileName);
    	}else
    	if (args.length == 3) {
    		SampleSyncrifyClient ssc = new SampleSyncrifyClient();
        	String profileName		= args[0];
        	final String serverPath = args[1];
        	final String startFolder = args[2];
        	SyncrifyAPI syncApi = new SyncrifyAPI(ssc);
        	
        	
        	final File fStartFolder = new File(startFolder);
        	if (fStartFolder.exists()) {
        		// fullCompare is false. A null result means the profile failed to load or the
        		// comparison threw, and in that case computeFileDiff has already sent the message
        		// to this viewer.
        		List l = syncApi.computeFileDiff(profileName, serverPath, fStartFolder, false);
        		if (l != null) {
        			for (int i = 0; i < l.size(); i++)
        				System.out.println(((FileStatusHolder)l.get(i)).toString());

        			// Compute for all subfolders this way....
        			final File[] childFiles = fStartFolder.listFiles();
        			// Only the immediate child folders get their own comparison; deeper levels are
        			// not visited here.
        			for (int j = 0; j < childFiles.length;  j++) {
        				if (childFiles[j].isDirectory()) {
        					List l1 = syncApi.computeFileDiff(profileName, serverPath, childFiles[j], false);
                			if (l1 != null)
                    			for (int i = 0; i < l1.size(); i++)
                    				System.out.println(((FileStatusHolder)l1.get(i)).toString());
        						
        				}
        			}
        		}
        		
        		
        	}else 
        		System.out.println("Invalid starting point specified.");
        	
    	}else {
    		SampleSyncrifyClient ssc = new SampleSyncrifyClient();
        	ParameterHolder ph = new ParameterHolder();
        	ph.setCompressionEnabled(true); 
        	ph.setDeleteFilesFromServer(false);
        	ph.setPassword("secret");
        	ph.setServerPath("files");
        	ph.setServerUrl("http://localhost:5800");
        	ph.setStartingFile(new File("c:\\FolderToSync"));
        	ph.setDirection(0);
        	ph.setUserId("sample.user@example.com");
        	SyncrifyAPI api = new SyncrifyAPI(ssc);
        	// Builds a temporary profile from these parameters and runs it with SilentListener,
        	// then deletes it. Only totals, names and errors reach this viewer, not per-file
        	// transfers.
        	api.synchronizeFiles(ph);
    	}
    }
    
	/**
	 * Prints only the success flag; byteCount is not shown.
	 */
	public void backupCompleted(boolean b, long byteCount) {
		System.out.println("Backup completed " + ((b)? "successfully" : "with errors"));
	}

	public void displayError(String str) {
		System.err.println(str);
	}

	public void displayInfoMessage(String str) {
		System.out.println(str);
	}

	public void displayStatus(String str) {
		System.out.println(str);
	}

	/**
	 * Maps StatusViewer action codes to labels; any other code, including 0, prints Error.
	 */
	public void fileProcessed(String s, int operationStatus, long bytes) {
		System.out.println(s + " [" + 
				((operationStatus == ACTION_NO_CHANGE)? 		"No change" :
				 (operationStatus == ACTION_DELETED_FROM_SERVER)? "Deleted from server" :
				 (operationStatus == ACTION_DOES_NOT_EXIST_ON_SERVER)? "Entire file" :
				 (operationStatus == ACTION_MODIFIED)? "Partial file" :
				 (operationStatus == ACTION_DOWNLOAD_TO_CLIENT)? "Restored" : "Error") +"] - " + bytes + " bytes.");
	}
}
