/*
 * Runs one synchronization by copying a ParameterHolder into a ClientProfile and handing it to a
 * BackupEngine, whose callbacks pass through a StatusForwarder back to the viewer held here.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.client.BackupEngine;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.IncludedObject;

import java.util.ArrayList;

/**
 * This API lets users to launch synchronization process
 * from their own user interface. Call back methods must be
 * implemented to receive progress and status messages.
 */

public class SyncrifyAPI {

	/**
	 * Package-visible so StatusForwarder can read it; it may be null, which StatusForwarder checks
	 * before each call.
	 */
	StatusViewer statusViewer;

	public SyncrifyAPI(StatusViewer statusViewer){
		this.statusViewer = statusViewer;
	}
	
	public void synchronizeFiles(ParameterHolder params){
		ClientProfile clientProfile = new ClientProfile(null);
		
		clientProfile.setCompressFiles(params.isCompressionEnabled());
		clientProfile.setDeleteFromServer(params.isDeleteFilesFromServer());
		// Turning synchronization off marks the profile as suspended.
		clientProfile.setSuspended(!params.isSynchronizFiles());
		
		ArrayList includes = new ArrayList(1);
		// The starting file must be set, or getAbsolutePath throws a NullPointerException.
		includes.add(new IncludedObject(
			params.getStartingFile().getAbsolutePath(), 
			params.getServerPath(),
			params.getSelectionFilter()));
		clientProfile.setIncludedObjects(includes);
		clientProfile.setPassword(params.getPassword());
		clientProfile.setProfileName("api");
		clientProfile.setSendEmail(false);		
		clientProfile.setServerUrl(params.getServerUrl());
		clientProfile.setUserEmail(params.getUserId());
		
		// A new engine and forwarder are built for every call.
		BackupEngine backupEngine = new BackupEngine(new StatusForwarder(this));
		backupEngine.runBackup(clientProfile);
	}
}
