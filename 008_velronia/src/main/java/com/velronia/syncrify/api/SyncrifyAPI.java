package com.velronia.syncrify.api;

import com.velronia.archive.errors.ArchiveException;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.FileEntry;
import com.velronia.syncrify.client.TransferExecutor;
import com.velronia.syncrify.support2.ForcedVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the main class that allows an application to integrate Syncrify. All
 * parameters are specified by the application.
 * 
 * The application implements its own <code>StatusViewer</code> object to retrieve
 * the progress.
 */
public class SyncrifyAPI {
	/**
	 * Read directly by the listeners in this package, which skip their calls while it is null.
	 */
	StatusViewer statusViewer;

	private static boolean initialized = false;

	public SyncrifyAPI(StatusViewer statusViewer) {
		this.statusViewer = statusViewer;
		// ForcedVersion is applied only by the first instance created in the process.
		if (initialized) {
			return;
		} else {
			initialized = true;
		}
		ForcedVersion.applyForcedVersion();
	}

	/**
	 * Compute the differences between the <code>startingPoint</code> on the local
	 * file system and the <code>serverPath</code> specified in the
	 * <code>profileName</code>.
	 * 
	 * @param profileName
	 * @param serverPath
	 * @param startingPoint
	 * @param includeFileSizeInfo
	 * @return A list of <code>FileStatusHolder</code> objects, or null on error
	 */
	public List computeFileDiff(String profileName, String serverPath, File startingPoint, boolean includeFileSizeInfo) {
		ClientProfile profile = new ClientProfile(profileName);
		if (!profile.isLoaded()) {
			statusViewer.displayError("Profile name " + profileName + " is not valid.");
			return null;
		}
		try {
			return profile.listFileStatuses(serverPath, startingPoint, includeFileSizeInfo, 0);
		} catch (ArchiveException e) {
			statusViewer.displayError(e.getMessage());
		} catch (IOException e) {
			statusViewer.displayError(e.getMessage());
		}
		// Errors go to the viewer and become null, so callers get no exception.
		return null;
	}

	/**
	 * Execute the specified profile. Also see
	 * <code>synchronizeFiles(ParameterHolder params)</code>
	 * 
	 * @param profileName
	 *          Name of the profile to execute
	 */
	public int executeProfile(String profileName) {
		return executeProfile(profileName, null, null);
	}
		/**
		 * Executes the specified profile. See <code>executeProfile(String)</code>
		 * 
		 * @param profileName
		 *          Name of the profile to execute
		 * @param sourceDir
		 *          If specified, the sourceDir is always mapped to the targetDir
		 * @param targetDir
		 *          If specified, the sourceDir is always mapped to the targetDir
		 * @return 1 if the profile was executed, 0 if the profile name is not valid
		 */
	public int executeProfile(String profileName, File sourceDir, File targetDir) {

		ClientProfile profile = new ClientProfile(profileName);
		if (!profile.isLoaded()) {
			statusViewer.displayError("Profile name " + profileName + " is not valid.");
			return 0;
		}
		// Profile runs report per-file events, while synchronizeFiles uses the listener that drops
		// them.
		TransferExecutor p = new TransferExecutor(new ApiListener(this));
		// Returns 1 once execute returns. The outcome of the transfer arrives through
		// backupCompleted, not through this value.
		p.execute(profile, sourceDir, targetDir, true);
		return 1;
	}


	/**
	 * Execute the transfer using the supplied parameters. Also see
	 * <code>executeProfile(String)</code>
	 * 
	 * @param params
	 *          Parameters of the transfer; must not be null
	 */
	public void synchronizeFiles(ParameterHolder params) {
		// Builds a profile from the parameters and saves it under the name "api" before running
		// it. It is deleted after execute returns.
		ClientProfile profile = new ClientProfile(null);
		profile.setCompressFiles(params.isCompressionEnabled());
		profile.setDeleteFromServer(params.isDeleteFilesFromServer());
		profile.setDirection(params.getDirection());
		// A single entry maps the starting file to the server path with the selection filter.
		ArrayList list = new ArrayList(1);
		list.add(new FileEntry(params.getStartingFile().getAbsolutePath(), params.getServerPath(), params.getSelectionFilter()));
		profile.setIncludedObjects(list);
		profile.setPassword(params.getPassword());
		profile.setProfileName("api");
		// Email is turned off for API transfers.
		profile.setSendEmail(false);
		profile.setServerUrl(params.getServerUrl());
		profile.setUserEmail(params.getUserId());
		profile.saveProfile(false);
		TransferExecutor p = new TransferExecutor(new ApiListenerWithoutFiles(this));
		p.execute(profile, null, null, false);
		ClientProfile.deleteProfile(profile.getProfileName());
	}

}
