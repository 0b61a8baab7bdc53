package com.velronia.syncrify.api;

import com.velronia.a.error.ErrorCodeException;
import com.velronia.syncrify.client.BackupSyncClient;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.FolderBackupManager;
import com.velronia.syncrify.client.RestoreEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * API for SyncrifyClient. Use public methods of this class to integrate Syncrify 
 * Client with other applications. Refer sample code in SampleSyncrifyClient file
 */
public class SyncrifyAPI {

	/**
	 * Package-private so the listeners can read it on each callback; they skip reporting when it
	 * is null.
	 */
	StatusViewer viewer;
	/**
	 * Static, so FolderBackupManager.applyDefaults runs only for the first instance created in the
	 * JVM.
	 */
	private static boolean initialized = false;

	
	/**
	 * Constructor: takes one parameter of type StatusViewer
	 */
	public SyncrifyAPI(StatusViewer viewer) {
		this.viewer = viewer;
		if (initialized == false) {
			initialized = true;
			FolderBackupManager.applyDefaults();
		}
	}
	
	/**
	 * Displays differences between the local and server files.
	 * 
	 * @param profileName Name of the Syncrify Client profile to be used
	 * @param serverPath The relative path of the server
	 * @param startingFile The beginning file for comparison
	 * @param fullCompare If the system is going to follow thorough check to determine the difference
	 */
	public List computeFileDiff(String profileName, String serverPath, File startingFile, boolean fullCompare) {

		// An unloadable profile is reported through the viewer and yields null, the same result as
		// a failed comparison.
		ClientProfile cp = new ClientProfile(profileName);
    	if (cp.isLoaded() == false) {
			viewer.displayError("Profile name " + profileName + " is not valid.");
			return null;
		}
		
		try {
			return cp.getFileStatuses(serverPath, startingFile, fullCompare, 0);
		}catch(ErrorCodeException ece) {
			viewer.displayError(ece.getMessage());
		}catch(IOException  ie) {
			viewer.displayError(ie.getMessage());
		}
		// Reached only after an exception was shown, so callers tell failures apart only through
		// the viewer.
		return null;
	}
    
	/**
	 * Execute or runs a predefined backup based on predefined profile
	 */
	public int executeProfile(String profileName) {
		return executeProfile(profileName, null, null);
	}

	/**
	 * Returns 0 when the profile is not loaded and 1 once runBackup returns; the backup's own
	 * outcome arrives through the listener's reportTotals.
	 */
	public int executeProfile(String profileName, File includeFileHint, File excludedFileHint) {
    	ClientProfile cp = new ClientProfile(profileName);
    	if (cp.isLoaded() == false) {
			viewer.displayError("Profile name " + profileName + " is not valid.");
			return 0;
		}
    	BackupSyncClient client =  new BackupSyncClient(new ForwardingListener(this));
    	client.runBackup(cp, includeFileHint, excludedFileHint);
    	return 1;
	}

	public void  synchronizeFiles(ParameterHolder ph) {

		// Builds a temporary profile named "api" from the parameters, saves it, runs it, then
		// deletes it by name. The starting file must be set, since its absolute path is taken.
		ClientProfile cp = new ClientProfile(null);
		cp.setCompressFiles(ph.isCompressionEnabled());
		cp.setDeleteFromServer(ph.isDeleteFilesFromServer());
		cp.setDirection(ph.getDirection());
		List l = new ArrayList(1);
		l.add(new RestoreEntry(ph.getStartingFile().getAbsolutePath(), ph.getServerPath(), ph.getSelectionFilter()));
		cp.setIncludedObjects(l);
		cp.setPassword(ph.getPassword());
		cp.setProfileName("api");	//$NON-NLS-1$
		cp.setSendEmail(false);
		cp.setServerUrl(ph.getServerUrl());
		cp.setUserEmail(ph.getUserId());
		cp.saveInBackground();
		
		BackupSyncClient client =  new BackupSyncClient(new SilentListener(this));
    	client.runBackup(cp, null, null);
    	// Runs only after runBackup returns, so the temporary profile exists for the whole run.
    	ClientProfile.deleteProfile(cp.getProfileName());
	}
	
	
}
