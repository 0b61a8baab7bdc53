/*
 * Runs one backup from a ParameterHolder. It copies the holder's flags, password, server URL and
 * user id into a SyncProfile built with a null name, so no profile file is loaded. It then adds a
 * single SyncPath pairing the starting file's absolute path with the server path.
 * SyncClient.backupProfile runs the profile and reports through a SyncrifyCallback that forwards
 * to the StatusViewer given to the constructor.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.client.SyncClient;
import com.velronia.syncrify.client.SyncPath;
import com.velronia.syncrify.client.SyncProfile;

import java.util.ArrayList;

public class SyncrifyAPI {

	/**
	 * Package-private so SyncrifyCallback can read it. It may be null, which the callback checks
	 * before every forward.
	 */
	StatusViewer statusViewer;
	
	public SyncrifyAPI(StatusViewer pStatusViewer) {
		statusViewer = pStatusViewer;
	}
	
	public void synchronizeFiles(ParameterHolder pParameterHolder) {		
		SyncProfile syncProfile = new SyncProfile(null);
		syncProfile.setCompressionEnabled(pParameterHolder.isCompressionEnabled());
		syncProfile.setDeleteFromServer(pParameterHolder.isDeleteFilesFromServer());
		syncProfile.setSynchronizing(pParameterHolder.isSynchronizFiles());
		
		ArrayList pathToSync = new ArrayList(1);
		// The starting file must be set, since its absolute path is read here.
		SyncPath syncPath = new SyncPath(pParameterHolder.getStartingFile().getAbsolutePath(), pParameterHolder.getServerPath());
		pathToSync.add(syncPath);
		syncProfile.setIncludedObjects(pathToSync);
		
		syncProfile.setPassword(pParameterHolder.getPassword());
		syncProfile.setProfileName("api");
		syncProfile.setSendEmail(false);
		syncProfile.setServerUrl(pParameterHolder.getServerUrl());
		syncProfile.setUserEmail(pParameterHolder.getUserId());
		
		SyncClient sc = new SyncClient(new SyncrifyCallback(this));
		sc.backupProfile(syncProfile);
	}
}
