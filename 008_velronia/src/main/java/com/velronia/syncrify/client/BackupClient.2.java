package com.velronia.syncrify.client;

import com.velronia.common.api.ProgressSource;
import com.velronia.common.exception.ServiceException;
import com.velronia.http.BaseHttpClient;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.GlobalUtils;
import com.velronia.common.util.NameFilter;
import com.velronia.archive.ParamParser;
import com.velronia.archive.TokenList;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ServerVersionFile;
import com.velronia.syncrify.support2.SyncOptions;
import com.velronia.syncrify.protocol.ActionResultsResponse;
import com.velronia.syncrify.protocol.FileStatusEntry;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.TransferInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackupClient implements ProgressSource, ClientCallbacks {

	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));

	private ClientStatus stats = new ClientStatus();
	private int clientVersion = 433;

	private ClientProfile profile = null;
	private int phase = 1;
	private boolean cancelled = false;

	private boolean running = true;
	private boolean paused2 = false;
	private boolean failed = false;
	private int processedCount;

	private boolean useLocalCache = false;
	private String errorMessage;
	private boolean aborted = false;

	private int errorCount = 0;

	protected boolean paused = false;

	private TransferListener progressReporter;

	private long lastAbortCheck = 0L;

	private long batchStartTime = 0L;
	private int lastResponseCode = -1;
	
	/**
	 * Restores one file, using an older server version when one is requested.
	 *
	 * @return 0 on error, 1 when the file was copied from the local drive,
	 *         2 when it was downloaded from the server, 3 when it was skipped
	 */
	private int downloadFileVersion(	File sourceFile,
																			ClientProfile profile,
																			FileEntry fileEntry,
																			DataOutputStream dis,
																			File destinationFile,
																			FileStatus fileStatus,
																			RestoreTarget restoreDateRange,
																			boolean checkOldVersionsOnly) {
		
		
		new ServerRequestClient();
		boolean restoringVersion = restoreDateRange.getRestoreTime() > 0L;
		
		VersionClient fileVersionClient = ServerRequestClient.createFileInfo(profile, fileEntry.getName(), sourceFile);
		
		try {
			List entries = fileVersionClient.listVersions(false);
			if (entries == null || entries.size() == 0 || !restoringVersion) {
				if (restoringVersion && restoreDateRange.getMatchMode() == 1 && fileStatus.getModifiedTime() > restoreDateRange.getRestoreTime()) {
					ActivityLog.log(10000, "SyncrifyClientBase", "No need to download " + destinationFile + ". Server copy is newer than requested version.");
					return 3;
				}
				
				if (checkOldVersionsOnly) {
	                if (sourceFile.lastModified() >= restoreDateRange.getRestoreTime() && restoreDateRange.getRestoreTime() != 0L) {
	                	ActivityLog.log(10000, "SyncrifyClientBase", "No need to download " + destinationFile + ". File on server is newer than requested version.");
	                	// Time at which local version was modified is at least what's asked for.
						// Ignore it.
	                	return 3;
	                }
	                
	                if (sourceFile.equals(destinationFile)) {
	                	ActivityLog.log(10000, "SyncrifyClientBase", "No need to download " + destinationFile + ". Source and target are same.");
	                	return 3;
	                }
					sendRestoredFile(sourceFile, dis, destinationFile);
					ActivityLog.log(10000, "SyncrifyClientBase", "No need to download " + destinationFile + ". Copying from local drive.");
					return 1;
				}
				restoreFile(profile, sourceFile, destinationFile, fileVersionClient.getVersionId(), dis, null, profile.getEncryptionKey());
				return 2;
			}

			// At this point, we know there are older versions, which might need
			// to be built
			ServerVersionFile selectedEntry = VersionClient.findVersionAtOrBefore(
					restoreDateRange.getRestoreTime(), entries,
					profile.getTimeZoneOffset());

			if (selectedEntry == null	&& restoreDateRange.getMatchMode() == 2) {
				if (restoreDateRange.getRestoreTime() == 0L) {
					if (checkOldVersionsOnly) {
						ActivityLog.log(10000, "SyncrifyClientBase", "No need to download " + destinationFile + ". File on server is same as client.");
						return 3;
					}
					restoreFile(profile, sourceFile, destinationFile, fileVersionClient.getVersionId(), dis, null, profile.getEncryptionKey());
					return 2;
				}
				if (sourceFile.equals(destinationFile)) {
					ActivityLog.log(40000, this, "BUG: Source and destination files are same when restoring a folder. " + sourceFile);
					return 0;
				}
				sendRestoredFile(sourceFile, dis, destinationFile);
				return 1;				
			}
			
			if (selectedEntry == null && entries.size() > 0) {
				ActivityLog.log(10000, this, "No need to download " + destinationFile + ". Versions are available but none have an older date than desired value");
				return 3;
			}
			
			if (selectedEntry == null && restoreDateRange.isFallbackToLatest()) {
				if (checkOldVersionsOnly) {
					sendRestoredFile(sourceFile, dis, destinationFile);
					return 1;
				}
				restoreFile(profile, sourceFile, destinationFile, fileVersionClient.getVersionId(), dis, null, profile.getEncryptionKey());
				return 2;
			}
			
			if (selectedEntry == null) {
				return 3;
			}

			ActivityLog.log(10000, "SyncrifyClientBase", "Asking server to build an older version for " + sourceFile);
			if (fileVersionClient.markVersion(selectedEntry.getVersion())) {
				// Version built on server
				ActivityLog.log(10000, "SyncrifyClientBase", sourceFile + " was built on server. Will now download it.");
				boolean b = downloadAndDecrypt(profile, sourceFile, destinationFile, new File(new File(fileVersionClient.getVersionId()).getParentFile(),  
								ServerVersionFile.buildVersionLabel(selectedEntry.getVersion()) + new File(fileVersionClient.getVersionId()).getName()).getPath(), dis, profile.getEncryptionKey());
				if (b == false) {
					 BackupLogEntry lg = new BackupLogEntry(destinationFile.getAbsolutePath(), 6, 0L);
					 lg.writeTo(dis, this.stats);
				}
				if (b) {
					fileVersionClient.cleanupVersions(selectedEntry.getVersion());
					return 2;
				} else {
					ActivityLog.log(40000, this, "Unable to download an older version for " + sourceFile + ", which was rebuilt on the server.");
					return 0;
				}
			} else {
				// The server failed to rebuild the requested version.
				ActivityLog.log(40000, this, "Unable to rebuild version " + selectedEntry.getVersion() + " of " + destinationFile);
				return 0;
			}
		} catch (IOException e1) {
			 BackupLogEntry lg = new BackupLogEntry(destinationFile.getAbsolutePath(), 6, 0L);
			 lg.writeTo(dis, this.stats);
			 return 0;
		}
	}
	
	private boolean encryptFile(File sourceFile, String encryptionKey, DataOutputStream dos) {
		FileEncryptor crypt = new FileEncryptor();
		try {
			String originalFileName = sourceFile.getAbsolutePath();
			File encryptedFile = new File(originalFileName + ".encrypted");
			long originalModTime = sourceFile.lastModified();
			
			// Send status update so user knows what is going on.
			this.progressReporter.showError(Messages.getInstance().getFormatted("STS_ENCRYPTING", sourceFile.getName()));
			
			crypt.transform(sourceFile, encryptedFile, encryptionKey, true);
			if (!sourceFile.renameTo(new File(originalFileName + ".original"))) {
				ActivityLog.log(40000, this, "Unable to rename " + sourceFile.getName());
				BackupLogEntry lg = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", sourceFile.getAbsolutePath()), 6, 0L);
				lg.writeTo(dos, stats);
				return false;
			}
			// Now that the old file has been renamed, rename new file
			if (!encryptedFile.renameTo(new File(originalFileName))) {
			// However, by now the sourceFile has been renamed and user will have to manually rename the originalFileName
				ActivityLog.log(40000, this, "Unable to rename " + encryptedFile.getAbsolutePath() + " to " + originalFileName + ". You will have to manually rename this file.");
				BackupLogEntry lg = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", sourceFile.getAbsolutePath()), 6, 0L);
				lg.writeTo(dos, stats);
				return false;
			}
			sourceFile = new File(originalFileName);
			sourceFile.setLastModified(originalModTime);
			return true;
		} catch (Throwable e1) {
			ActivityLog.log(40000, this, "Unable to encrypt " + sourceFile.getName() + ". ERROR: " + e1.getMessage());
			BackupLogEntry lg = new BackupLogEntry(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", sourceFile.getAbsolutePath(), e1.getMessage()), 6, 0L);
			lg.writeTo(dos, stats);
			return false;
		}
	}
	
	public final boolean sendBatchEnd(int connectionModel, int ticketId, String batchOwner, long accumulatedSize, String requestToken, String deviceId) {
				
		String urlStr = buildBatchUrl(batchOwner);
		
		try {
			ActivityLog.log(10000, "SyncrifyClientBase", "Ending batch: JobNumber: " + ticketId
					+ ", Remote Server: " + batchOwner
					+ ", total bytes: " + accumulatedSize);
			URLConnection conn = openConnection(urlStr, 600000);
			OutputStream outputStream = conn.getOutputStream();
			TransferInfo ti = new TransferInfo(ticketId);
			ti.setSize(accumulatedSize);
			ti.setToken(requestToken);
			ti.setName(deviceId);
			ti.setProtocolNumber(connectionModel);
			ti.writeTo(outputStream);
			ActivityLog.log(10000, "SyncrifyClientBase", "Data sent for to server for job end");
			
			InputStream inputStream = conn.getInputStream();
			ProtocolMessage.readResponse(inputStream);
			outputStream.close();
			inputStream.close();
			ActivityLog.log(10000, "SyncrifyClientBase", "Job ended successfully");
			return true;
		} catch (ConnectException ce) {
			this.phase = 0;
			this.errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_FIREWALL", batchOwner);
			this.logMessage(3, errorMessage);
			return false;
		} catch (MalformedURLException e1) {
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e1.getMessage());
			this.phase = 0;
			this.reportProgress();
			ActivityLog.log(40000, this, "Unable to connect to the server. Cannot send job completion message to server.", e1);
			return false;
		} catch (IOException e1) {
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e1.getMessage());
			this.phase = 0;
			this.reportProgress();
			ActivityLog.log(40000, this, "IOException - Unable to connect to the server. Cannot send job completion message to server.", e1);
			return false;
		} catch (ServiceException e) {
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			this.phase = 0;
			this.reportProgress();
			ActivityLog.log(40000, this, "Vendor Exception -Unable to connect to the server. Cannot send job completion message to server.", e);
			return false;
		} catch (Throwable e1) {
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e1.getMessage());
			this.phase = 0;
			this.reportProgress();
			ActivityLog.log(40000, this, "Generic Exception -Unable to connect to the server. Cannot send job completion message to server.", e1);
			return false;			
		}
	}
	
	private void addServerProfileEntries(ClientProfile profile) {
		boolean b = ClientSettings.getInstance().isFetchMissingTLF();
		if (b == false) {
			// If this is set to false, then don't even try.
			return;
		}
		String profileOnServer = null;
		new ServerRequestClient();
		String url = ServerRequestClient.buildOperationUrl(profile.getServerUrlPart(progressReporter.getThreadCount()), "fpx");
		profileOnServer = fetchProfile(url, profile.getUserEmail(), profile.getPassword(), profile.getProfileFileName());
		if (profileOnServer == null || profileOnServer.trim().length() <= 10) {
			return;
		}
		ClientProfile serverPorfile = new ClientProfile(null);
		boolean ok = serverPorfile.reloadFromString(profileOnServer);
		if (!ok) {
			return;
		}
		List list = serverPorfile.getIncludedObjects();
		boolean updateClient = false;
		for (int i = 0; i < list.size(); i++) {
			String serverPath = ((FileEntry)list.get(i)).getPath();
			if (serverPath == null || serverPath.length() <= 0) {
				continue;
			}
			if (profile.findFolderByServerPath(serverPath) == null) {
				try {
					FileStatus fs = new ServerRequestClient().fetchFileInfo(
							profile.getServerUrlPart(progressReporter.getThreadCount()), 
							profile.getProfileName(), 
							profile.getUserEmail(), 
							profile.getPassword(), 
							profile.getEncryptionKey(), 
							serverPath);
					if (fs == null) {
						continue;
					}
				} catch (IOException e) {
					ActivityLog.log(40000, this, "Unable to see if a path exists on the server. " + e.getMessage());
				}
					
				String localFileName = ((FileEntry)list.get(i)).getName();
				File localFile = new File(localFileName);
				if (!localFile.exists()) {
					if (!localFile.mkdirs()) {
						ActivityLog.log(40000, this, "Unable to create directory for: " + localFileName);
					}
				}
				profile.getIncludedObjects().add((FileEntry)list.get(i));
				updateClient = true;
			}
		}
		if (updateClient) {
			ActivityLog.log(20000, this, "Profile on the server add more entries. Saving profile on the client.");
			profile.saveProfile(false);
		}
	}

	
	public final String fetchProfile(String url, String userEmail, String authInfo, String uuid) {
		String result;
		try {
			Map getParams = new HashMap();
			getParams.put("uid", userEmail);
			getParams.put("pwd", authInfo);
			getParams.put("fileName", uuid);
			SyncrifyHttpClient http = new SyncrifyHttpClient();
			result = http.fetchWithParams(url, getParams, "UTF-8");
		} catch (IOException e) {
			ActivityLog.log(40000, this, "Unable to fetch existing profile from the server. Ensure server is running on the other end.");
			result = "100";
		}
		return result;
	}

	@Override
	public final ClientStatus getStats() {
		return this.stats;
	}

	@Override
	public final int getBuildNumber() {
		return this.clientVersion;
	}

	private static HttpURLConnection openConnection(String urlStr, int readTimeout) throws IOException {
		SyncrifyHttpClient hc = new SyncrifyHttpClient();
		return hc.openWithTimeout(urlStr, 1, readTimeout);
	}

	private static String buildBatchUrl(String batchOwner) {
		if (batchOwner.endsWith("/")) {
			return batchOwner + "app?" + "operation" + "=" + "br";
		}
		return batchOwner + "/app?" + "operation" + "=" + "br";
	}

	public final SyncOptions fetchServerInfo(String url) {
		String requestUrl = url + "/app?operation=version&st=info";
		try {
			SyncrifyHttpClient httpClient = new SyncrifyHttpClient();
			String response = httpClient.fetchText(requestUrl);
			if (response == null) {
				response = "";
			}
			TokenList tl = new TokenList(response.trim(), "|");
			SyncOptions sv = new SyncOptions();
			if (tl.size() < 3) {
				sv.setMode(614);
				clientVersion = 614;
				sv.setEncryptionEnabled(false);
			} else if (tl.size() >= 3) {
				try {
					sv.setMode(Integer.parseInt(tl.getValue(0)));
					clientVersion = sv.getMode();
				} catch (NumberFormatException e) {
					ActivityLog.log(40000, this, "Invalid build number returned by the server. " + e.getMessage());
				}

				// The second value is read but not used.
				String tmp = tl.getValue(1);
				tmp.equals("1");

				tmp = tl.getValue(2);
				if (tmp.equals("1")) {
					sv.setEncryptionEnabled(true);
				} else {
					sv.setEncryptionEnabled(false);
				}
				
				tmp = tl.getValue(3);
				if (tmp.equals("1")) {
					sv.setCompressionEnabled(true);
				} else {
					sv.setCompressionEnabled(false);
				}
			}
			return sv;
		} catch (IOException e) {
			ActivityLog.log(40000, this, "Unable to contact server: " + url + ". " + e.getMessage());
		}
		return null;
	}

	@Override
	public final int getFileCount() {
		return this.stats.fileCount;
	}

	public final long getTotalBytes() {
		return this.stats.totalBytes;
	}

	private static long totalSize(List errorLogs) {
		long tmpSize = 0L;
		for (int i = 0; i < errorLogs.size(); i++) {
			tmpSize += ((BackupLogEntry) errorLogs.get(i)).getSize();
		}
		return tmpSize;
	}

	/**
	 * Reads the file list the server wrote to a temp file and processes each entry.
	 * The temp file is deleted afterwards.
	 */
	private void processFileList(BackupJob job, ActionResultsResponse actionResultList) throws IOException {
		File infoFT = actionResultList.getTempFile();
		
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(infoFT)));
		String lastReadLine = null;

		this.errorCount = actionResultList.getActionCount();
		this.phase = 5;
		
		int i = 0;
		for (i = 0; i < errorCount; i++) {
			 if (isAborted()) {
				 break;
			 }
			if (failed == true) {
				BackupLogEntry lg = new BackupLogEntry();
				lg.setMessage(this.errorMessage);
				lg.setType(6);
				lg.setSize(0L);
				lg.writeTo(job.getResponseStream(), this.stats);
 				break;
			}
			try {
				lastReadLine = dis.readUTF();
			} catch (EOFException e) {
				ActivityLog.log(30000, this, "Reading temp file ended prematurely while reading file list from server.");
				break;
			}
			if (lastReadLine == null) {
				ActivityLog.log(30000, this, "Encountered a null line while reading file list from server. Will skip it.");
			} else {
				FileStatusEntry fileStatusParser = new FileStatusEntry();
				fileStatusParser.parseLine(lastReadLine);
				processFileStatus(job, fileStatusParser);
			}
		}
		dis.close();
		infoFT.delete();
	}

	@Override
	public final boolean isStopped() {
		return failed;
	}

	@Override
	public final void addProgress(int length, boolean finished) {
		processedCount += length;
		this.reportProgress();
	}

	@Override
	public final synchronized void stop() {
		if (this.progressReporter != null) {
			TransferListener progressReporter = this.progressReporter;
		}
		SessionMonitor.getInstance().stopSession();
	}

	@Override
	public final boolean isAborted() {
		if (SessionMonitor.getInstance().isSessionAborted()) {
			ActivityLog.log(20000, this, "Session aborted from monitoring server");
			return true;
		}
		// Look for a "<profile>.abort" file in the settings folder, at most every 10 seconds
		boolean abortFileFound;
		if (profile != null && System.currentTimeMillis() - this.lastAbortCheck > 10000L) {
			this.lastAbortCheck = System.currentTimeMillis();
			File abortFile = new File(ClientHome.getInstance().getSettingsDir(), this.profile.getProfileName() + ".abort");
			if (abortFile.exists() && abortFile.delete()) {
				SessionMonitor.getInstance().setAborted(true);
				abortFileFound = true;
			} else {
				abortFileFound = false;
			}
		} else {
			abortFileFound = false;
		}
		if (abortFileFound) {
			ActivityLog.log(20000, this, "Backup aborted using .abort file.");
			return true;
		}
		if (batchStartTime > 0L && lastResponseCode > 0 && batchStartTime + 60000L * lastResponseCode < System.currentTimeMillis()) {
			ActivityLog.log(20000, this, "Aborting job due to server timeout");
			return true;
		}
		if (progressReporter != null) {
			return progressReporter.isStopRequested();
		}
		return false;
	}
	
	private static boolean isExcludedPath(File f, List exceptions, String filterString) {
		if (BaseHttpClient.isLockedFileName(f.getName())) {
			return true;
		}
		if ((exceptions == null || exceptions.size() == 0) && (filterString == null || filterString.trim().length() == 0)) {
			return false;
		}
		String currentPath = f.getAbsolutePath();

		for (int i = 0; exceptions != null && i < exceptions.size(); i++) {
			String tmp = (String) exceptions.get(i);
			if (tmp.endsWith(GlobalUtils.FILE_SEPARATOR)) {
				if (currentPath.startsWith(tmp)) {
					return true;
				}
			} else {
				if (currentPath.startsWith(tmp +GlobalUtils.FILE_SEPARATOR)) {
					return true;
				} else if (currentPath.equals(tmp)) {
					return true;
				}
			}
		}
		//
		// Check if the file is excluded by the filter
		//
		if (filterString != null && filterString.length() > 0) {
			ParamParser parser = new ParamParser();
			NameFilter ff = parser.parseParams(filterString, 1);
			if (!ff.accept(f.getParentFile(), f.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean hasErrors() {
		return this.useLocalCache;
	}

	@Override
	public final void logMessage(int level, String msg) {

		if (paused && level == 1) {
			this.progressReporter.showError(msg);
		}

		if (level >= 2) {
			this.progressReporter.showError(msg);
		}

		if (level == 3) {
			ActivityLog.log(40000, this, msg);
		}

		if (level == 4) {
			ActivityLog.log(40000, this, msg);
		}
	}

	private void reportProgress() {
		if (this.phase == 2) {
			this.progressReporter.setThreadCount(1);
		} else if (this.phase == 3) {
			this.progressReporter.setThreadCount(3);
		} else if (this.phase == 4) {
			this.progressReporter.setThreadCount(5);
		} else if (this.phase == 5) {
			if (this.processedCount == 0) {
				this.progressReporter.setThreadCount(6);
			} else if (this.processedCount == this.errorCount) {
				this.progressReporter.setThreadCount(100);
			} else if (errorCount <= 0) {
				return;
			} else {
				int percentage = (this.processedCount * 100) / this.errorCount;
				percentage = (percentage * 94) / 100;
				this.progressReporter.setThreadCount(percentage + 6);
			}
		} else if (this.phase == 0) { // Error
			this.progressReporter.showStatus(this.errorMessage);
		}
	}

}
