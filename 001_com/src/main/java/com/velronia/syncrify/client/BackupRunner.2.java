package com.velronia.syncrify.client;

import logging.Logger;
import core.LogSource;
import errors.RecordParseException;
import http.AddressUtils;
import config.FileVersion;
import app.build.ServerInfo;
import protocol.FileListEntry;
import protocol.FolderResponse;
import protocol.JobEndHeader;
import com.velronia.syncrify.protocol.ProtocolMessage;
import app.sysutil.FileEncryptor;
import com.velronia.crypto.FileUtils;
import app.sysutil.PathPair;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackupRunner implements LogSource, ClientCallbacks {

	/**
	 * Read once at class load from the system property "max.file.part". The default 1024^4 is
	 * 1,099,511,627,776 bytes. A non-numeric value makes class initialization fail.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", String.valueOf((1024L*1024L*1024L*1024L)))); // 1 TB
	private TransferStats transferStats = new TransferStats();
	private int serverBuildNumber = 433;
	
	private BackupProfile currentProfile = null;
	private int jobState = 1;

	private boolean cancelRequested = false;
	private boolean processing = false; 

	private String batchId;

	/** When true, processing of the file list stops and the error message is logged. */
	private boolean serverRejected = false;
	
	private int lastResultCode;
	private String errorMessage;

	private int totalFileCount = 0;

	protected boolean aborted = false;
	
	private BackupListener statusListener;
	
	// Downloads a single file from the server into actualFile. Returns the number of bytes read, -1 on error
	// or -2 when the existing file could not be deleted.
	private long downloadFile(BackupDefinition bdHolder, File actualFile) {		
		String relativePathOnServer = BackupProfile.getRelativePath(bdHolder.getLocalFolder().getAbsolutePath(), bdHolder.getServerFolder(), actualFile);
		// Separators are sent as '/' whatever the client OS, so "docs\a.txt" becomes "docs/a.txt".
		relativePathOnServer = relativePathOnServer.replace('\\', '/');
		String url = new StringBuilder(String.valueOf(bdHolder.getServerUrl())).append("/app").toString();
		// The server path and the relative path are joined with '$'. Server path "home" and
		// "docs/a.txt" give "home$docs/a.txt".
		String path = new StringBuilder(String.valueOf(bdHolder.getServerPath())).append("$").append(relativePathOnServer).toString();

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("operation", "dnwa");
		parameters.put("fn", path);
		parameters.put("uid", bdHolder.getUserId());
		parameters.put("pwd", bdHolder.getPassword());
		FileOutputStream fOutput = null;
		long bytes = 0;
		try {
			// An existing local file is removed before anything is requested. If that fails, -2 is
			// returned without contacting the server.
			if (actualFile.exists()) {
				boolean lbDeleted = actualFile.delete();
				if (lbDeleted == false) {
					Logger.log(40000,this, new StringBuilder("Unable to restore ").append(actualFile.getAbsolutePath()).append(". Could not delete the existing file").toString());
					return -2;
				}
			}

			ServerPoster poster = new ServerPoster();
			// The output file is created before the request, so any failure after this point
			// returns -1 with whatever was written left on disk.
			fOutput = new FileOutputStream(actualFile);
			AddressUtils.HttpPostResponse postAnswer = poster.post(url, parameters, 60000); 
				
			int read;
			byte []buffer = new byte[4096];
			long iteration = 0;
			while ((read = postAnswer.getInputStream().read(buffer)) != -1) {
				bytes += read;
				if (read > 0) {
					fOutput.write(buffer, 0, read);
				}
				iteration++;			
				// A status line every 50 reads, which is at most 50 × 4096 = 204,800 bytes between
				// updates.
				if (iteration%50 == 0) {
					logMessage(1,Messages.getInstance().get("STS_RESTORING", actualFile.getName(),FileUtils.formatSize(bytes)));
				}				
			}
			postAnswer.getInputStream().close();
			postAnswer.getRequestStream().close();
			fOutput.close();
			
			// Fetch the file information from the server.
			try {
				ServerClient sClient = new ServerClient();
				RemoteFileInfo sfp;
				// Attributes and timestamp are applied only when the server reports the file as
				// present. The timestamp is shifted by the profile's time zone offset. A failure
				// here is only logged, and the byte count is still returned.
				if ((sfp = sClient.fetchFileInfo(bdHolder.getServerUrl(),bdHolder.getServerPath(),bdHolder.getUserId(), bdHolder.getPassword(), bdHolder.getEncryptionPassword(), relativePathOnServer)) != null && ! sfp.isMissing()) {
					applyFileAttributes(bdHolder.getProfile().getAttributeOptions(), actualFile);
					actualFile.setLastModified(sfp.getLastModified() + bdHolder.getProfile().getTimeZoneOffset());
				} else {
					Logger.log(40000,this,"ServerFileParser after restore is null.");
				}
			} catch (IOException ex) {
				Logger.log(40000,this,new StringBuilder("Unable to fetch file information. ").append(ex.getMessage()).toString());
			}
		} catch (Throwable t) {
			if (t instanceof FileNotFoundException) {
				Logger.log(40000,this,new StringBuilder("File not found on server. Remote path: ").append(path).toString());
			} else {
				Logger.log(40000,this,new StringBuilder("Unable to restore ").append(actualFile.getAbsolutePath()).append(", Error: ").append(t.getMessage()).toString());
			}
			bytes = -1;
		} finally {
			// Closes the stream on error paths. Closing again after the normal close has no
			// effect.
			try {
				if (fOutput != null) {
					fOutput.close();
				}
			} catch (IOException io) {				
			}
		}
		return bytes;
	}	

	// Restores a file, or an older version of it, to destinationFile.
	// Returns 0 on failure, 1 when copied from the local drive, 2 when downloaded from the server and 3 when nothing had to be done.
	private int restoreFileVersion(File localFileOnClient, BackupProfile oneProfile, BackupFolder holder, DataOutputStream backupLogWriter, File destinationFile, RemoteFileInfo remoteFileOnServer, RestoreResults params, boolean localFileMatchesWithServer) {				
		new ServerClient();		
		// Any positive date means an earlier version is wanted, and 0 means the current copy.
		boolean fetchOlderVersion = params.getDateToGoBack() > 0;

		SyncCandidate aServerFile = ServerClient.getServerFile(oneProfile,holder.getPath(), localFileOnClient);
		try {
			List<FileVersion> versions;
			// Taken when the server holds no versions or no older version was asked for.
			if (((versions = aServerFile.getVersions(false)) == null || versions.size() == 0) || ! fetchOlderVersion) {
				// With option 1, a server copy newer than the requested date is kept and nothing
				// is restored.
				if (fetchOlderVersion && params.getOptions() == 1) {
					if (remoteFileOnServer.getLastModified() > params.getDateToGoBack()) {
						Logger.log(10000,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". Server copy is newer than requested version.").toString());
						return 3;
					}
				}
				// If the same file exists on the client side, copy it from there instead of downloading.
				if (localFileMatchesWithServer) {
					if (localFileOnClient.lastModified() >= params.getDateToGoBack() && params.getDateToGoBack() != 0) {
						Logger.log(10000,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". File on server is newer than requested version.").toString());
						return 3;
					} else {
						// Restoring a file onto itself is skipped rather than copied.
						if (localFileOnClient.equals(destinationFile)) {
							Logger.log(10000,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". Source and target are same.").toString());
							return 3;
						} else {
							copyFileWithLog(localFileOnClient,backupLogWriter, destinationFile);
							Logger.log(10000,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". Copying from local drive.").toString());
							return 1;
						}
					}
				} else {
					String relativePathOnServer = aServerFile.getRelativePath();
					restoreFile(oneProfile, localFileOnClient, destinationFile, relativePathOnServer, backupLogWriter, null, oneProfile.getEncryptionPassword());
					return 2;
				}
			} else { // Try to download an older version
				FileVersion candidateServerFileWithOlderVersion = SyncCandidate.findVersionBefore(params.getDateToGoBack(), versions, oneProfile.getTimeZoneOffset());
				if (candidateServerFileWithOlderVersion == null && params.getOptions() == 2) {
					if (params.getDateToGoBack() == 0) {
						if (localFileMatchesWithServer) {
							Logger.log(10000,"SyncrifyClientBase",new StringBuilder("No need to download ").append(destinationFile).append(". File on server is same as client.").toString());
							return 3;
						} else {
							String relativePathOnServer = aServerFile.getRelativePath();
							restoreFile(oneProfile, localFileOnClient, destinationFile, relativePathOnServer, backupLogWriter, null, oneProfile.getEncryptionPassword());
							return 2;
						}
					} else {
						if (localFileOnClient.equals(destinationFile)) {
							Logger.log(40000,this,new StringBuilder("BUG: Source and destination files are same when restoring a folder. ").append(localFileOnClient).toString());
							return 0;
						} else {
							copyFileWithLog(localFileOnClient, backupLogWriter, destinationFile);
							return 1;
						}
					}
				} else {				
					// Versions is non-empty in this branch, so a null candidate always ends here
					// with 3 and the file left as it is.
					if (candidateServerFileWithOlderVersion == null && versions.size() > 0) {
						Logger.log(10000,this,new StringBuilder("No need to download ").append(destinationFile).append(". Versions are available but none have an older date than desired value").toString());
						return 3;
					} else if (candidateServerFileWithOlderVersion == null && params.isRestoreFolderChanged()) {
						if (localFileMatchesWithServer) {
							copyFileWithLog(localFileOnClient,backupLogWriter, destinationFile);
							return 1;
						} else {
							String relativePathOnServer = aServerFile.getRelativePath();
							restoreFile(oneProfile, localFileOnClient, destinationFile, relativePathOnServer, backupLogWriter, null, oneProfile.getEncryptionPassword());
							return 2;
						}
					} else if (candidateServerFileWithOlderVersion == null) {		
						return 3;
					} else { // Tell server to rebuild the older version and download it
						Logger.log(10000,"SyncrifyClientBase", new StringBuilder("Asking server to build an older version for ").append(localFileOnClient).toString());
						// The server first rebuilds the chosen version. The download then names it
						// by the version prefix plus the file name, in the same server folder.
						if (aServerFile.rebuildVersion(candidateServerFileWithOlderVersion.getVersionId())) {
							Logger.log(10000,"SyncrifyClientBase",localFileOnClient + " was built on server. Will now download it.");
							File rebuiltFile = new File(aServerFile.getRelativePath());
							boolean downloaded = restoreAndDecrypt(oneProfile, localFileOnClient, destinationFile, new File(rebuiltFile.getParentFile(), new StringBuilder(String.valueOf(FileVersion.getFilePrefix(candidateServerFileWithOlderVersion.getVersionId()))).append(rebuiltFile.getName()).toString()).getPath(),backupLogWriter, oneProfile.getEncryptionPassword());
							if (! downloaded) {
								VersioningWarning warning =  new VersioningWarning(destinationFile.getAbsolutePath(), 6, 0L);
								warning.write(backupLogWriter, transferStats);
							}
							// The version is marked restored only after a successful download. A
							// failed download has already written a status-6 warning.
							if (downloaded) {
								aServerFile.markVersionRestored(candidateServerFileWithOlderVersion.getVersionId());
								return 2;
							}
							Logger.log(40000,this,new StringBuilder("Unable to download an older version for ").append(localFileOnClient).append(", which was rebuilt on the server.").toString());
							return 0;
						} else {
							Logger.log(40000,this, new StringBuilder("Unable to rebuild version ").append(candidateServerFileWithOlderVersion.getVersionId()).append(" of ").append(destinationFile).toString());
							return 0;
						}
					}
				}
			} 
		} catch (IOException aio) {
			// Any IOException counts as a failed restore: a warning is written and 0 is returned.
			VersioningWarning warning =  new VersioningWarning(destinationFile.getAbsolutePath(), 6, 0L);
			warning.write(backupLogWriter, transferStats);
			return 0;
		}
	}

	/**
	 * Encrypts to a sibling "<name>.encrypted", moves the original to "<name>.original", then
	 * moves the encrypted copy onto the original name. For "a.txt" the two extra files are
	 * "a.txt.encrypted" and "a.txt.original".
	 */
	private boolean encryptFileInPlace(File fileOnClientToRestore, String encryptionPassword, DataOutputStream backupLogWriter) {						
		FileEncryptor worker = new FileEncryptor();
		try {				
			String originalFileName = fileOnClientToRestore.getAbsolutePath(); 			
			File temporaryFile = new File(new StringBuilder(String.valueOf(originalFileName)).append(".encrypted").toString());
			// Captured before any rename, because the file that ends up under the original name is
			// the newly written encrypted one.
			long lastModifiedDateForOriginalFile = fileOnClientToRestore.lastModified();
			statusListener.displayStatus(Messages.getInstance().get("STS_ENCRYPTING", fileOnClientToRestore.getName()));
			worker.encrypt(fileOnClientToRestore,  temporaryFile, encryptionPassword, true);

			File fileWithOriginalExtension = new File(new StringBuilder(String.valueOf(originalFileName)).append(".original").toString());
			// A leftover ".original" is removed so the rename below has a free target. The result
			// of delete is not checked.
			if (fileWithOriginalExtension.exists()) {
				fileWithOriginalExtension.delete();
			}

			// Rename the original file				
			if (! fileOnClientToRestore.renameTo(fileWithOriginalExtension)) {
				Logger.log(40000,this,new StringBuilder("Unable to rename ").append(fileOnClientToRestore.getName()).toString());
				VersioningWarning warning =  new VersioningWarning(Messages.getInstance().get("ERROR_UNABLE_TO_RENAME", fileOnClientToRestore.getAbsolutePath()), 6, 0L);
				warning.write(backupLogWriter, transferStats);
				return false; 
			}				
			// If this rename fails, the plain data sits under ".original" and the encrypted data
			// under ".encrypted", with nothing under the original name.
			if (! temporaryFile.renameTo(new File(originalFileName))) {
				Logger.log(40000,this,new StringBuilder("Unable to rename ").append(temporaryFile.getAbsolutePath()).append(" to ").append(originalFileName).append(". You will have to manually rename this file.").toString());	
				VersioningWarning warning =  new VersioningWarning(Messages.getInstance().get("ERROR_UNABLE_TO_RENAME", fileOnClientToRestore.getAbsolutePath()), 6, 0L);
				warning.write(backupLogWriter, transferStats);
				return false;
			}
			// Restore the original last modified date.
			fileOnClientToRestore = new File(originalFileName);
			fileOnClientToRestore.setLastModified(lastModifiedDateForOriginalFile);
			return true;
		} catch (Throwable t) {
			Logger.log(40000,this,new StringBuilder("Unable to encrypt ").append(fileOnClientToRestore.getName()).append(". ERROR: ").append(t.getMessage()).toString());	
			VersioningWarning warning =  new VersioningWarning(Messages.getInstance().get("ERROR_UNABLE_TO_ENCRYPT", fileOnClientToRestore.getAbsolutePath(), t.getMessage()), 6, 0L);
			warning.write(backupLogWriter, transferStats);
			return false;
		}			
	}

	/* Tells the server that a batch has ended. */
	public final boolean endBatchJob(int jobType, int jobNumber, String remoteServer, long totalBytesTransferred, String userEmail, String profileName) {		
		String url = buildBrowseUrl(remoteServer);
		try {															
			Logger.log(10000,"SyncrifyClientBase",new StringBuilder("Ending batch: JobNumber: ").append(jobNumber).append(", Remote Server: ").append(remoteServer).append(", total bytes: ").append(totalBytesTransferred).toString());						
			URLConnection servletConnection = openConnection(url, 600000); // Read Timeout = 10 minutes
			OutputStream output = servletConnection.getOutputStream();
			JobEndHeader jobEndHeader = new JobEndHeader(jobNumber);
			jobEndHeader.setBytesTransferred(totalBytesTransferred);
			jobEndHeader.setUserEmail(userEmail);
			jobEndHeader.setProfileName(profileName);
			jobEndHeader.setJobType(jobType);
			jobEndHeader.writeTo(output);
			Logger.log(10000,"SyncrifyClientBase","Data sent for to server for job end");
			InputStream input;
			// True is returned only after the server's reply has been read. A parse failure is
			// handled by the RecordParseException handler.
			ProtocolMessage.read((input = servletConnection.getInputStream()));
			output.close();
			input.close();
			Logger.log(10000,"SyncrifyClientBase","Job ended successfully");
			return true;
		} catch (ConnectException ce) {
			jobState = 0;
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_FIREWALL", remoteServer);
			logMessage(3,errorMessage);
			return false;
		} catch (MalformedURLException mue) {
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", mue.getMessage());
			jobState = 0;
			updateProgress();
			Logger.log(40000,this, "Unable to connect to the server. Cannot send job completion message to server.", mue);
			return false;
		} catch (IOException ie) {
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ie.getMessage());
			jobState = 0;
			updateProgress();										
			Logger.log(40000,this, "IOException - Unable to connect to the server. Cannot send job completion message to server.", ie);
			return false;
		} catch (RecordParseException sex) {
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", sex.getMessage());
			jobState = 0;
			updateProgress();										
			Logger.log(40000,this, "Velronia Exception -Unable to connect to the server. Cannot send job completion message to server.", sex);	
			return false;
		} catch (Throwable t) {
			// Any other Throwable is logged and falls through to return false.
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", t.getMessage());
			jobState = 0;
			updateProgress();										
			Logger.log(40000,this, "Generic Exception -Unable to connect to the server. Cannot send job completion message to server.", t);	
		}		
		return false;
	}

	/** Fetches the profile stored on the server and adds the folders that are missing from the local profile. */ 
	private void backupProfile(BackupProfile oneProfile) {
		// Runs only when profile sync is enabled and only for standard-type profiles.
		if (! ClientConfig.getInstance().isProfileSyncEnabled()) {
			return;
		}
		if (! oneProfile.getProfileType().equals(BackupProfile.STANDARD_TYPE)) {
			return;
		}

		// Step 1: Fetch the file from the server
		ServerClient sClient = new ServerClient();
		String url = ServerClient.buildUrl(oneProfile.getServerUrl(statusListener.getPreferredHostIndex()), "fpx");
		String profileFileFromServerText;
		// Text of 10 characters or fewer after trimming counts as no profile. This also covers the
		// "100" that fetchProfileFromServer returns when the request fails, which trims to 3
		// characters.
		if ((profileFileFromServerText = fetchProfileFromServer(url, oneProfile.getUserId(), oneProfile.getPassword(), oneProfile.getProfileFileName())) == null || profileFileFromServerText.trim().length() <=10) {
			return;
		}

		// Step 2: Convert the string to an object so we can manipulate it.
		BackupProfile serverProfile = new BackupProfile(null);
		if (! serverProfile.loadFromText(profileFileFromServerText)) {
			return;
		}
		List<BackupFolder> includedObjectsOnTheServer = serverProfile.getIncludedFolders();

		// Step 3:  Now update profile so it reflects any new entries on the server.
		BackupFolder backupFolder;
		String serverPath;
		boolean updatedWithAdditionofNewEntries = false;

		for (int i=0;i<includedObjectsOnTheServer.size();i++) {					
			backupFolder = includedObjectsOnTheServer.get(i);

			// Step 3.1: Check to see if this path is already available in the user's profile.
			if ((serverPath = backupFolder.getServerPath()) != null && serverPath.length() > 0 && oneProfile.findByServerPath(serverPath) == null) {
				try {
					sClient = new ServerClient();
					RemoteFileInfo sfp = sClient.fetchFileInfo(oneProfile.getServerUrl(statusListener.getPreferredHostIndex()), oneProfile.getServerPath(), oneProfile.getUserId(), oneProfile.getPassword(), oneProfile.getEncryptionPassword(), serverPath);
					// A missing path skips the folder, but an IOException while checking does not,
					// so the folder is still added.
					if (sfp == null || sfp.isMissing()) {
						continue;
					}
				} catch (IOException ioe) {
					Logger.log(40000, this, new StringBuilder("Unable to see if a path exists on the server. ").append(ioe.getMessage()).toString());
				}

				// Step 3.2: Add the path to the profile.
				String candidateFileName = includedObjectsOnTheServer.get(i).getPath();
				File f;
				// A directory that cannot be created is logged, but the folder is still added to
				// the profile.
				if (! (f = new File(candidateFileName)).exists() && ! f.mkdirs()) {
					Logger.log(40000,this,new StringBuilder("Unable to create directory for: ").append(candidateFileName).toString());
				}

				// The server's BackupFolder object itself is added to the local list.
				oneProfile.getIncludedFolders().add(includedObjectsOnTheServer.get(i));						
				updatedWithAdditionofNewEntries = true;
			}
		}			

		// The profile is saved only when at least one folder was added.
		if (updatedWithAdditionofNewEntries) {
			Logger.log(20000,this,"Profile on the server add more entries. Saving profile on the client.");
			oneProfile.save(false);
		}		
	}

	/**
	 * Returns the response text, or "100" when the request fails with an IOException.
	 */
	public final String fetchProfileFromServer(String serverUrl, String uid, String pwd, String fileName) {
		String output;					
		try {
			Map<String, String> parameters = new HashMap<String, String> ();
			parameters.put("uid", uid);
			parameters.put("pwd", pwd);		
			parameters.put("fileName", fileName);			
			output = new ServerPoster().postForText(serverUrl,parameters, "UTF-8");
		} catch (IOException e) {
			Logger.log(40000,this,"Unable to fetch existing profile from the server. Ensure server is running on the other end.");
			output = "100";
		}							
		return output;
	}

	@Override
	public final TransferStats getTransferStats() {
		return transferStats;
	}

	@Override
	public final int getServerBuildNumber () {
		return serverBuildNumber;
	}

	/**
	 * Asks the server for build and feature flags as '|'-separated tokens. Returns null when the
	 * server cannot be reached.
	 */
	public final ServerInfo fetchServerInfo(String serverUrl) {
		String url = new StringBuilder(String.valueOf(serverUrl)).append("/app?operation=version&st=info").toString();
		try {				
			String v;
			v = new ServerPoster().fetch(url);				
			if (v == null)
				v = "";
			PathPair t = new PathPair(v.trim(), "|");
			ServerInfo sInfo = new ServerInfo();
			// Fewer than three tokens, including an empty or null reply, falls back to the fixed
			// build number 614 with versions reported as unsupported.
			if (t.countTokens() < 3) {
				sInfo.setBuildNumber(614);
				serverBuildNumber = 614;
				sInfo.setVersionsSupported(false);				
			} else if (t.countTokens() >= 3) {				
				try {
					sInfo.setBuildNumber(Integer.parseInt(t.getToken(0)));
					serverBuildNumber = sInfo.getBuildNumber();	
				} catch (NumberFormatException nfe) {
					// A non-numeric build number is only logged, and serverBuildNumber keeps its
					// previous value, which is 433 until a successful call.
					Logger.log(40000, this, new StringBuilder("Invalid build number returned by the server. ").append(nfe.getMessage()).toString());
				}
				t.getToken(1).equals("1");
				sInfo.setVersionsSupported(t.getToken(2).equals("1"));
				sInfo.setEncryptionSupported(t.getToken(3).equals("1"));
												
				// -4 means the license fields are absent and -3 means they are present but not
				// numeric. A failure in either parse resets both to -3. A four-token reply such as
				// "600|1|1|0" gives build 600, versions supported, no encryption and -4 for both
				// license values.
				sInfo.setLicenseExpiry(-4L);				
				sInfo.setLicenseCount(-4);
				if (t.countTokens() >= 5) {
					try {
						sInfo.setLicenseExpiry(Long.parseLong(t.getToken(4)));
						sInfo.setLicenseCount(Integer.parseInt(t.getToken(5)));
					} catch (NumberFormatException nfe) {
						sInfo.setLicenseExpiry(-3L);				
						sInfo.setLicenseCount(-3);
					}
				}
			}
			return sInfo;			
		} catch (IOException e) {
			// On IOException null is returned and serverBuildNumber is left unchanged.
			Logger.log(40000, this, new StringBuilder("Unable to contact server: ").append(serverUrl).append(". ").append(e.getMessage()).toString());
		}
		return null;
	}
	
	@Override
	public final int getFilesProcessed() {
		return transferStats.filesProcessed;
	}

	public final long getBytesTransferred() {  
		return transferStats.bytesTransferred;
	}
		
	/**
	 * Sums getSize over the list, and an empty list gives 0.
	 */
	private static long sumBytes (List<VersioningWarning> backupLogFiles) {
		long bytesTransferred = 0;
		for (int i=0;i<backupLogFiles.size();i++) {
			bytesTransferred += backupLogFiles.get(i).getSize();
		}
		return bytesTransferred;
	}	

	/**
	 * Reads the server's file list from the response's temp file and hands each entry to
	 * processDataHolder.
	 */
	private void processFileList(BackupDefinition bdHolder, FolderResponse folderResponse) throws FileNotFoundException, IOException {
		File fTempFile = folderResponse.getTempFile();
		DataInputStream fListFromServer =  new DataInputStream(new BufferedInputStream(new FileInputStream(fTempFile)));
		// The loop is bounded by the count in the response, not by end of file. Running out of
		// data early stops it through EOFException.
		totalFileCount = folderResponse.getFileCount();		
		jobState = 5;
		FileListEntry dataHolder;
		
		for (int i=0;i<totalFileCount;i++) {
			if (shouldAbort()) {
				break;
			}
			// Once serverRejected is set, one status-6 warning carrying errorMessage is written
			// and the loop ends.
			if (!serverRejected) {
				try {
					String fileOnServer = fListFromServer.readUTF();
					if (fileOnServer == null) {
						Logger.log(30000,this,"Encountered a null line while reading file list from server. Will skip it.");
						continue; // for
					}
					dataHolder = new FileListEntry();
					dataHolder.parse(fileOnServer);							
				} catch (EOFException eofe) {						
					Logger.log(30000,this,"Reading temp file ended prematurely while reading file list from server.");
					break;
				}

				processDataHolder(bdHolder, dataHolder);		
			} else {							
				VersioningWarning errorLogHolder = new VersioningWarning();						

				errorLogHolder.setMessage(errorMessage);
				errorLogHolder.setStatus(6);
				errorLogHolder.setSize(0L);
				errorLogHolder.write(bdHolder.getBackupLogWriter(), transferStats);
				break;
			}
		}
		// The temp file is closed and deleted after the loop on normal exit.
		fListFromServer.close();			
		fTempFile.delete();
	}
		
	@Override
	public final boolean isCancelled() {
		// Reports serverRejected, not cancelRequested, so a server rejection is what callers see
		// as cancellation.
		return serverRejected;
	}

	@Override
	public final void addProgress(int increaseBy, boolean updateView) {
		// lastResultCode accumulates the increments before the progress display is refreshed.
		lastResultCode += increaseBy;
		updateProgress();
	}
	
	@Override
	public final synchronized void startWork() {
		// The listener may be unset, in which case only StatusReporter is notified.
		if (statusListener != null) {
			statusListener.incrementThreadCount();
		}
		StatusReporter.getInstance().notifyWorkStarted();
	}
	
}
