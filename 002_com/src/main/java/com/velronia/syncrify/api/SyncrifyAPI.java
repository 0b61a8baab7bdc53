/*
 * Gives programs a way to run client profiles and file comparisons, with progress reported to a
 * StatusViewer. Both constructors set the viewer and then call a static setup that all instances
 * share. computeFileDiff and executeProfile load a saved profile by name. synchronizeFiles builds
 * a temporary profile from a ParameterHolder, saves it, runs it and then deletes it. Both run
 * methods give BackupRunner an anonymous BackupListener that passes its callbacks on to the
 * viewer.
 */
package com.velronia.syncrify.api;

import app.build.ForceVersion;
import app.crypt.SslTrustConfigurer;

import errors.SyncException;

import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.ServerClient;

import app.sync.support.AppBootstrap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncrifyAPI {
	/**
	 * Static, so the setup in initialize runs at most once for the loaded class, however many API
	 * objects are created.
	 */
	private static boolean initialized = false;
	private StatusViewer  viewer;
	
	/**
	 * Installs a viewer that ignores every event and always answers not aborted, so forwarded
	 * callbacks always have a target.
	 */
	public SyncrifyAPI () {
		viewer = new StatusViewer() {
			public final boolean aborted() {
				return false;
			}
			public final void backupCompleted(int status, long timeElapsed) {
			}
			public final void displayError(String error) {
			}
			public final void displayInfoMessage(String message) {
			}
			public final void displayStatus(String line1) {
			}
			public final void fileProcessed(String fileName, int opCode, long size) {
			}};
		initialize();
	}

	/**
	 * The viewer is stored as given; the run listeners below test it for null before each forward.
	 */
	public SyncrifyAPI (StatusViewer viewer) {
		this.viewer = viewer;
		initialize();
	}

	/**
	 * The flag is set before the setup calls, so later constructors skip them even if one of them
	 * throws. The order is SSL configuration, then the forced build number, then the forced
	 * version.
	 */
	private static void initialize () {
		if (!initialized) {
			initialized = true;
			new SslTrustConfigurer().trustAllSslCertificates(null);
			AppBootstrap.applyForcedBuildNumber();
			// The engine reads its build number from BuildInfo, which the client's start sets here.
			ForceVersion.applyForcedVersion();
		}
	}
	
	/**
	 * Returns the per-file status list that the profile builds for the given server folder and
	 * local start, passing 0 as the last argument. An invalid profile name, a SyncException or an
	 * IOException is shown to the viewer as text and yields null, so callers must check for null.
	 */
	public List<FileStatusHolder> computeFileDiff (String profileName, String topFolderNameOnServer, File startAtLocalPath, boolean recursive) {
		ClientProfile p = new ClientProfile(profileName);
		if (!p.isValid()) {
			viewer.displayError("Profile name " + profileName + " is not valid.");
			return null;
		}
		try {
			return p.fetchStatusReport(topFolderNameOnServer, startAtLocalPath, recursive, 0);
		} catch (SyncException s) {
			viewer.displayError(s.getMessage()); return null;
		} catch (IOException e) {
			viewer.displayError(e.getMessage()); return null;
		}
	}
	
	public int executeProfile (String profileName) {
		return executeProfile(profileName, null, null);
	}
	
	/**
	 * Returns 0 only for an invalid profile name. Otherwise it returns 1 once runBackup returns,
	 * whatever the run's outcome; the outcome reaches the caller only through
	 * viewer.backupCompleted.
	 */
	public int executeProfile (String profileName, File startingPoint, File topLevelFolder) {
		int returnValue = 0;
		ClientProfile p = new ClientProfile(profileName);
		if (!p.isValid()) {
			viewer.displayError("Profile name " + profileName + " is not valid.");
			return returnValue;
		}

		// Forwards completion (keeping only status and elapsed time), errors, messages, status and
		// processed files. Both abort queries are answered from viewer.aborted(), the host index
		// is 0, and thread-count, restore, progress and log-file callbacks are ignored.
		new BackupRunner (new BackupListener() {
			public final void backupCompleted(int status, long timeElapsed, int notUsed, int emailFlag, String errorRecipient) {
				if (viewer != null)
					viewer.backupCompleted(status, timeElapsed);
			}
			public final void decrementThreadCount() {
			}
			public final void displayError(String message) {
				if (viewer != null)
					viewer.displayError(message);
			}
			public final void displayInfoMessage(String message) {
				if (viewer != null)
					viewer.displayInfoMessage(message);
			}
			public final void displayStatus(String status) {
				if (viewer != null)
					viewer.displayStatus(status);
			}
			public final void fileProcessed(String fileName, int processingOption,
					long sizeOfProcessedFile) {
				if (viewer != null)
					viewer.fileProcessed(fileName, processingOption, sizeOfProcessedFile);
			}
			public final int getPreferredHostIndex() {
				return 0;
			}
			public final void incrementThreadCount() {
			}
			public final boolean isBackupAborted() {
				if (viewer != null)
					return viewer.aborted();
				else
					return false;
			}
			public final boolean isRestoreAborted() {
				if (viewer != null)
					return viewer.aborted();
				else
					return false;
			}
			public final void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File errorLog) {
			}
			public final void updateCurrentlyRunningBackupIndex(int currentlyRunningBackupIndex) {
			}
			public final void updatePercentComplete(int completePct) {
			}
			public final void setLogFile(File logFile) {
			}
		}).runBackup(p, startingPoint, topLevelFolder, true);

		returnValue = 1;
		return returnValue;
	}
	
	public void synchronizeFiles (ParameterHolder holder) {
		// The profile starts with a null name, is given the fixed name "api" and is saved before
		// the run, then deleted by that name afterwards.
		ClientProfile p = new ClientProfile(null);
		p.setCompressFiles(holder.isCompressionEnabled());
		p.setDeleteFromServer(holder.isDeleteFilesFromServer());
		p.setDirection(holder.getDirection());
		p.setEncryptionKey("");
		List<BackupJob> jobs = new ArrayList<BackupJob>(1);
		// The only job maps the local starting file's absolute path to the holder's server path
		// and filter.
		jobs.add(new BackupJob(holder.getStartingFile().getAbsolutePath(), holder.getServerPath(), holder.getSelectionFilter()));
		p.setIncludedObjects(jobs);
		p.setPassword(holder.getPassword());
		p.setProfileName("api");
		p.setSendEmail(false);
		p.setServerUrl(holder.getServerUrl());
		p.setUserEmail(holder.getUserId());
		p.save(false);
		
		// Unlike the executeProfile listener, this one drops per-file events and always answers
		// not aborted, so the viewer cannot stop this run.
		new BackupRunner (new BackupListener() {
			public final void backupCompleted(int status, long timeElapsed, int notUsed, int emailFlag, String errorRecipient) {
				if (viewer != null)
					viewer.backupCompleted(status, timeElapsed);
			}
			public final void decrementThreadCount() {
			}
			public final void displayError(String message) {
				if (viewer != null)
					viewer.displayError(message);
			}
			public final void displayInfoMessage(String message) {
				if (viewer != null)
					viewer.displayInfoMessage(message);
			}
			public final void displayStatus(String status) {
				if (viewer != null)
					viewer.displayStatus(status);
			}
			public final void fileProcessed(String fileName, int processingOption, long sizeOfProcessedFile) {
			}
			public final int getPreferredHostIndex() {
				return 0;
			}
			public final void incrementThreadCount() {
			}
			public final boolean isBackupAborted() {
				return false;
			}
			public final boolean isRestoreAborted() {
				return false;
			}
			public final void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File errorLog) {
			}
			public final void updateCurrentlyRunningBackupIndex(int currentlyRunningBackupIndex) {
			}
			public final void updatePercentComplete(int completePct) {
			}
			public final void setLogFile(File logFile) {
			}
		}).runBackup(p, null, null, false);
		
		ClientProfile.deleteProfile(p.getProfileName());
	}
	
	public String verifyCredentials (SyncriBoxCredentials holder) {
		// Returns ServerClient's result string unchanged; the viewer takes no part.
		return new ServerClient().checkServerVersion(holder.getServerUrl(), holder.getUid(), holder.getPwd());
	}
}
