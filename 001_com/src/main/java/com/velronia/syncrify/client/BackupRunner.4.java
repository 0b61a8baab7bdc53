package com.velronia.syncrify.client;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackupRunner implements listener.LogSource, ClientCallbacks {

	private int serverBuildNumber			= 433;
	private static long maxFilePartSize 	= Long.parseLong(System.getProperty("max.file.part", "1099511627776")); 		// 1024 * 1024 * 1024 * 1024 = 1 TB
	
	private TransferStats transferStats 		= new TransferStats();
	private BackupResult cachedProfileData;
	private boolean cancelRequested			= false;
	private boolean autoRetry					= true;
	private boolean processing					= false;
	private long totalBytes					= 0;
	private BackupProfile currentProfile 		= null;
	private BackupListener statusListener;
	private boolean serverRejected			= false;
	private String errorMessage;
	
	private String extraSelectionFilter				= "";
	
	protected boolean showStatus					= false;

	
	private final JobResult pullFiles(int jobNumber, int level, String rootURL, BackupProfile profile, File rootFolder, File localFolder, RestoreResults restoreParams, 
			DataOutputStream dosBackupLog, FilenameFilter fnf) {

		BackupFolder bf;
		File currentFile; 
		HttpURLConnection hpc;
		ServerClient sc						= new ServerClient();
		// A blank URL is resolved once here. Recursive calls receive the resolved value.
		if (rootURL==null || rootURL.trim().length() == 0) {
			rootURL = profile.getServerUrl(-1);
		}
		
		// The folder is looked up from rootFolder, so every recursion level uses the same
		// BackupFolder.
		bf = profile.getFolder(rootFolder.getAbsolutePath());
		String absoluteRelativeTo			= BackupProfile.getRelativePath(bf.getLocalPath(), bf.getRemotePath(), localFolder);
		JobResult jobResult					= new JobResult();
		
		try {

			String filteredFileList			= sc.requestFileList(rootURL, profile.getProfileName(), profile.getUserId(), profile.getPassword(), profile.getClientId(), absoluteRelativeTo, false, true);
			List<RemoteFileInfo> files		= sc.parseFileList(filteredFileList);

			
			// The abort flag is checked before each file, and each recursive call checks it again.
			for(int i=0; i<files.size() && statusListener.isRestoreAborted() == false; i++) {

				RemoteFileInfo remotefile;	
				JobResult subResults;
				currentFile					= new File(localFolder, files.get(i).getName());	// remote file name should be relative to local folder
				if (isWithinFolder(localFolder, currentFile) == false) {
					AppLog.Logger.log(40000, this, "Skipping " + files.get(i).getName() + " as it does not resolve to a location under " + localFolder.getAbsolutePath());
					jobResult.incrementFailure();
					continue;
				}
				
				if (fnf != null) {
					// Selection filter is set. Lets see if the file meets the criteria
					if (fnf.accept(currentFile.getParentFile(), currentFile.getName()) == false) {
						continue;	// file does not meet the criteria. Lets bypass this file
					}
				}
				
				// An entry is treated as a folder if either the local file or the server says it
				// is one.
				if (currentFile.isDirectory() || files.get(i).isDirectory() ) {
					if (restoreParams.isRecursive()==true) {
						subResults = pullFiles(jobNumber, level+1, rootURL, profile, rootFolder, currentFile, restoreParams, dosBackupLog, fnf);
						jobResult.add(subResults);
					}
					continue;
				}

				statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORING_ALONE", currentFile.getName() ));
				String msg = "Restoring " + files.get(i).getPath();
				// The progress message is only sent to servers of build 711 or later. Any failure
				// here is only logged, and the file is still restored.
				if (serverBuildNumber >= 711) {

					String connectURL		= BackupRunner.buildBrowseUrl(rootURL);
					try {
						hpc 	= BackupRunner.openConnection(connectURL, 60000);
						protocol.JobRequest jReq 	= new protocol.JobRequest(jobNumber, 0);
						jReq.setMessage(msg);
						jReq.setClientVersion(build.BuildInfo.getInstance().getVersion());
						jReq.send(hpc.getOutputStream());

						protocol.ServerResponse sr = protocol.ServerResponse.read(hpc.getInputStream());
						if (sr.getType() == 1) {
							logMessage(3, ((protocol.ErrorResponse)sr).getMessage());
						}

					} catch (MalformedURLException mue) {
						AppLog.Logger.log(40000, this, "Unable to ping server with message. URL is not correct: " + mue.getMessage());
					} catch (IOException e) {
						AppLog.Logger.log(40000, this, "Unable to ping server with message due to a network problem. " + e.getMessage());
					} catch (common.RecordParseException rpe) {
						AppLog.Logger.log(40000, this, "Unable to ping server with message due to a internal error. " + rpe.getMessage());
					}
				}				
				
				remotefile			= files.get(i); 
				
				// Place the file under the restore folder if the user picked a different one
				String relativeName	= currentFile.getAbsolutePath().substring(restoreParams.getOriginalFolderPath().length());
				File targetFile;
				if (restoreParams.isRestoreFolderChanged()) {
					targetFile		= new File(restoreParams.getRestoreFolderPath(), relativeName);
				} else {
					targetFile		= currentFile;
				}
				int nextJobResult	= 0;
				
				// Both calls differ only in the last argument, which tells whether the local file
				// already matches the server copy.
				if (remotefile.matchesLocalFile(currentFile, profile.getTimeOffset())) {
					nextJobResult				= restoreFileVersion(currentFile, 
							profile, 
							bf, 
							dosBackupLog, 
							targetFile, 
							remotefile, 
							restoreParams, 
							true);	
				} else {
					nextJobResult			= restoreFileVersion(currentFile, 
							profile, 
							bf, 
							dosBackupLog, 
							targetFile, 
							remotefile, 
							restoreParams, 
							false);
				
				}
				// Zero counts as a success and any other value as a failure.
				if (nextJobResult == 0) {
					jobResult.incrementSuccess();
				} else {
					jobResult.incrementFailure();
				}
			}

		} catch (IOException e) {
			AppLog.Logger.log(40000, this, "Unable to pull files from the server. " + e.getMessage());
			// A failed listing drops the counts already gathered at this level and returns
			// JobResult(1) instead.
			return new JobResult(1);
		}

		return jobResult;

	}

	/**
	 * Setting a message also marks the server as having rejected the request.
	 */
	@Override
	public final void setErrorMessage(String errorMessage) {
		
		this.errorMessage		= errorMessage;
		serverRejected			= true;
		
	}

	@Override
	public final void reportFailedFile(String candidateFileAbsolutePath, BackupDefinition bdHolder) {
		VersioningWarning vw = new VersioningWarning(candidateFileAbsolutePath, 6, 0);
		vw.write(bdHolder.getBackupLogWriter(), transferStats);
	}

	private static boolean isWithinFolder(File folder, File candidate) {
		java.nio.file.Path base		= folder.toPath().toAbsolutePath().normalize();
		java.nio.file.Path path		= candidate.toPath().toAbsolutePath().normalize();
		// Both paths are normalized first, so a name such as "../x" that climbs out of the folder
		// fails the prefix test. A name that resolves to the folder itself is rejected too.
		return path.startsWith(base) && path.equals(base) == false;
	}

	private static void removeMarkedFolders(BackupProfile theProfile) {

		// The loop walks backwards so that removing an entry does not shift the indexes still to
		// be visited.
		for(int i=theProfile.getFolders().size()-1; i>=0; i--) {
			if (((BackupFolder)theProfile.getFolders().get(i)).isTemporary()) {
				theProfile.getFolders().remove(i);
			}
		}

	}


	private boolean downloadFile(BackupProfile bp, File fileOnClientToRestore, File actualFileOnClient, String remoteFilePath, DataOutputStream dosBackupLog) {

		// The path is sent with forward slashes. For example, profile "Docs" and "folder\a.txt"
		// give fn "Docs$folder/a.txt".
		remoteFilePath 		= remoteFilePath.replace('\\', '/');
		String serviceURL 	= bp.getServerUrl(-1) + "/app";
		Map<String, String> hNameValuePair = new HashMap<String, String>();
		hNameValuePair.put("operation", "dnwa");
		hNameValuePair.put("fn", bp.getProfileName() + "$" + remoteFilePath);
		hNameValuePair.put("uid", bp.getUserId());
		hNameValuePair.put("pwd", bp.getPassword());

		try {

			// An existing target must be deletable before the server is contacted. Otherwise the
			// restore stops at once and returns false.
			if (actualFileOnClient.exists() == true && actualFileOnClient.delete() == false) {
				VersioningWarning vw = new VersioningWarning(Messages.getInstance().getString("ERROR_CANNOT_DELETE_B4_RESTORE", actualFileOnClient.getAbsolutePath(), fileOnClientToRestore.getAbsolutePath()), 
						6, 0);
				vw.write(dosBackupLog, null);
				return false;
			}

			ServerPoster sp = new ServerPoster();
			net.NetworkUtils.HttpPostResponse postAnswer = sp.post(serviceURL, hNameValuePair, 60000);
			// A failed mkdirs is only logged. The FileOutputStream below then throws, and the
			// catch turns that into false.
			if (actualFileOnClient.getParentFile().exists() == false) {
				if (actualFileOnClient.getParentFile().mkdirs() == false) {
					AppLog.Logger.log(40000, this, "Unable to create folder structure for " + actualFileOnClient.getParentFile());
				}
			}
			FileOutputStream fout = new FileOutputStream(actualFileOnClient);
			int bytesRead			= 0;
			long totalFileSize		= 0;
			long percent			= 0;
			byte b[] = new byte[4096];
			while ((bytesRead = postAnswer.getInputStream().read(b))!=-1) {
				totalFileSize += bytesRead;
				if (bytesRead > 0) {
					fout.write(b, 0, bytesRead);
				}
				// This counts reads, not percent. With 4096-byte reads, status is shown at most
				// every 50 reads, about 200 KB.
				percent++;
				// An abort leaves the partly written file on disk and returns false.
				if (statusListener.isRestoreAborted() == true) {
					VersioningWarning vw = new VersioningWarning(Messages.getInstance().getString("STS_RESTORE_ABORTED"), 6, 0);
					vw.write(dosBackupLog, null);
					fout.close();
					return false;						
				}
				if (percent % 50 == 0) {
					statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORING", fileOnClientToRestore.getName(), app.sysutil.FileUtils.formatSize(totalFileSize)));
				}
			}							
			fout.close();	
			postAnswer.getInputStream().close();
			postAnswer.getOutputStream().close();

		} catch (Throwable e) {
			
			String errorMsg = Messages.getInstance().getString("ERROR_UNABLE_TO_RESTORE", fileOnClientToRestore.getAbsolutePath(), e.getMessage());
			VersioningWarning vw = new VersioningWarning(errorMsg, 6, 0);
			vw.write(dosBackupLog, null);
			
			AppLog.Logger.log(40000, "SyncrifyClientBase", errorMsg);
			return false;
		}

		return true;
	}
	
	/**
	 * This method restores full or partial copy of the file on client. 
	 * 
	 * @param	bdHolder					the wrapper object that holds all the required data
	 * @param 	fileOnClientToRestore		the file on client that is being restored
	 * @param 	actualFileToRestore			the actual file that would be restored
	 * @param	dosBackupLog				the backup log writer
	 * @return the number of restored bytes, zero if nothing had to be restored, or a negative value if the file could not be restored
	 */
	private long restoreWithPatching(BackupDefinition bdHolder, File fileOnClientToRestore, File actualFileToRestore, DataOutputStream dosBackupLog) {

		// Default result, returned when the server sends an unexpected response type or an
		// unhandled patch status.
		long result					= -2;
		String uid					= bdHolder.getUserId();
		String pwd					= bdHolder.getPassword();
		String profileName			= bdHolder.getProfileName();
		String oneRemoteFolder		= bdHolder.getRemoteFolder();
		File oneLocalFolder			= bdHolder.getLocalFolder();
		String remoteServer			= bdHolder.getRemoteServer();
		String encryptionPassword	= bdHolder.getEncryptionPassword();		
		
		String serviceURL 			= BackupRunner.buildBrowseUrl(remoteServer);
				
		if (statusListener != null) {
			statusListener.displayStatus("Restoring " + fileOnClientToRestore.getAbsolutePath());
		}

		boolean fileEncryptionRequired			= false;
		HttpURLConnection hpc;
		OutputStream bos;
		InputStream bis;

		// A null, empty or whitespace-only password means the file is handled as plain data.
		if (encryptionPassword==null || encryptionPassword.trim().length() == 0) {
			fileEncryptionRequired	= false;
		} else {
			fileEncryptionRequired	= true;
		}


		// Check if the file exists on target. If not, create it
		if (fileOnClientToRestore.exists() == false) {
			try {

				// Create enclosing folders, so that subsequent processes can process without issue
				if (fileOnClientToRestore.getParentFile() != null) {
					fileOnClientToRestore.getParentFile().mkdirs();	// creat the folder structure
				}

				// Create the file. 
				fileOnClientToRestore.createNewFile();				//create a placeholder file

			} catch (IOException ioe) {
				AppLog.Logger.logException(40000, "SyncrifyClientBase", "Unable to create: " + fileOnClientToRestore.getAbsolutePath()
						+ ". " + ioe.getMessage(), ioe);
				VersioningWarning vw = new VersioningWarning(fileOnClientToRestore.getAbsolutePath() + " - " + Messages.getInstance().getString("ERROR_CREATING_LOCAL_FILE"), 6, 0);
				vw.write(dosBackupLog, transferStats);
				return -2;
			}
		} else {
			// If the file already exists, encrypt it first, so that the block checksums sent to the server
			// are those of the encrypted file.
			if (fileEncryptionRequired == true && encryptFileInPlace(fileOnClientToRestore, encryptionPassword, dosBackupLog) == false) {
				return -3;					
			}	
		}
		
		
		// Empty files and full restore jobs download the whole file
		if (fileOnClientToRestore.length() == 0 || bdHolder.getJobType() == 2) {
				
			long fileSize 					= downloadWholeFile(bdHolder, fileOnClientToRestore);

			if (fileSize >= 0) {

				// Decrypt the file that has been restored from the server
				if (fileEncryptionRequired == true) {
					if (decryptRestoredFile(fileOnClientToRestore, encryptionPassword, dosBackupLog, bdHolder.getProfile()) == false) {
						return -3;					
					}
				}

				VersioningWarning vw = new VersioningWarning(fileOnClientToRestore.getAbsolutePath(), 8, fileSize);
				vw.write(dosBackupLog, transferStats);

				return fileSize;

			} else if (fileSize < 0) {
				VersioningWarning vw = new VersioningWarning(Messages.getInstance().getString("ERROR_UNABLE_TO_RESTORE", fileOnClientToRestore.getAbsolutePath(), ""), 6, 0);
				vw.write(dosBackupLog, transferStats);							
				return fileSize;
			}
			
		}

		try {

			// File needs to be restored, either partially or fully. Proceed with making contact to server. 
			
			checksum.ChecksumCalculator cc = new checksum.ChecksumCalculator();
			// The file length is passed as both arguments, so the block size depends only on the
			// size of the local file.
			int checksumBlockSize = checksum.ChecksumCalculator.calculateBlockSize( fileOnClientToRestore.length(), fileOnClientToRestore.length() );

			protocol.PatchRequest aProfileData = new protocol.PatchRequest(bdHolder.getJobNumber(), 0);
			aProfileData.setPassword(pwd);
			aProfileData.setProfileName(profileName);
			aProfileData.setUserId(uid);
			aProfileData.setJobNumber(bdHolder.getJobNumber());
			aProfileData.setBlockSize(checksumBlockSize);
			aProfileData.setChecksum( app.sysutil.FileEncryptor.computeChecksum(fileOnClientToRestore) );		// find checksum of file on client and send it to server so it can compare with its own and find if the file has changed on server
			aProfileData.setFiles( oneRemoteFolder, oneLocalFolder, fileOnClientToRestore, actualFileToRestore, true );

			// 18000000 ms is a five hour timeout, which leaves the server time to compare
			// checksums on large files.
			hpc							= BackupRunner.openConnection(serviceURL, 18000000);
			bos							= hpc.getOutputStream();

			aProfileData.send(bos);										// send profile data to server

			// The returned blocks describe the file as it is now. The file must stay unchanged
			// until applyPatch rebuilds it from these blocks and the server's patch.
			checksum.ChecksumBlock blocks[] = aProfileData.sendChecksums(bos, fileOnClientToRestore, cc, checksumBlockSize);		// send checksum data from fileOnClient

			// File has been sent to server. Now, waiting for response
			bis							= hpc.getInputStream();
			protocol.ServerResponse sr	= protocol.ServerResponse.read(bis);
			// The request stream is closed only after the response has been read.
			bos.close();
			bis.close();

			if (sr.getType() == 14) {

				protocol.PatchResponse patchResponse = (protocol.PatchResponse) sr;

				if (patchResponse.getStatus() == 2) {

					// A zero-length local file is replaced by the patch file as a whole, and only
					// for server builds 435 and later.
					if (fileOnClientToRestore.length() == 0 && serverBuildNumber >= 435) {
						
						// If the client file is of zero length, we need to restore fully
						fileOnClientToRestore.delete();
						if (patchResponse.getPatchFile() == null) {
							fileOnClientToRestore.createNewFile();
						} else {
							patchResponse.getPatchFile().renameTo(fileOnClientToRestore);
						}
						result			= fileOnClientToRestore.length();
						fileOnClientToRestore.setLastModified(patchResponse.getLastModified());
						
						applyFileOwnership(bdHolder.getProfile().getFileOwner(), fileOnClientToRestore);
						
					} else {

						// Following is the intermediary temp file
						File tempFile			= app.sysutil.TempFileFactory.getInstance().createTempFile("sync", false, null);	
						// The intermediary temp file is produced in the following call
						cc.applyPatch(blocks, checksumBlockSize, patchResponse.getPatchFile(), fileOnClientToRestore, tempFile);	
						// Now, we are ready to delete the old file, so that we can replace it with new one
						if (fileOnClientToRestore.delete() == false) {
							AppLog.Logger.log(40000, this, "Could not delete the original file on client. Could not restore.");
						} else {
							if (tempFile.renameTo(fileOnClientToRestore) == false)  {
								AppLog.Logger.log(40000, this, "Unable to rename patched temp file to the actual file.");
							} else {
								applyFileOwnership(bdHolder.getProfile().getFileOwner(), fileOnClientToRestore);
								fileOnClientToRestore.setLastModified(patchResponse.getLastModified());
							}
						}
						// In the patch path the result is the server's data size, not the length
						// of the rebuilt file.
						result							= patchResponse.getDataSize();
						// The patch file is removed even when the delete or rename above failed,
						// in which case the old content stays in place.
						patchResponse.getPatchFile().delete();
					}

					VersioningWarning vw = new VersioningWarning(fileOnClientToRestore.getAbsolutePath(), 5, result);
					vw.write(bdHolder.getBackupLogWriter(), transferStats);
					
					return result;
					
				} else if (patchResponse.getStatus() == 3) {
					// File on client is the same as on server, so the last modified of the file can be set to the same as that on server
					VersioningWarning vw = new VersioningWarning(fileOnClientToRestore.getAbsolutePath(), 2, 0);
					vw.write(bdHolder.getBackupLogWriter(), transferStats);
					fileOnClientToRestore.setLastModified(patchResponse.getLastModified());
					
					result 		= 0;
				} else if (patchResponse.getStatus() == 1) {
					result		= 0;
				}
				return result;
				
			} else if (sr.getType() == 1){						

				// Error returned by the server
				String serverMsg = ((protocol.ErrorResponse) sr).getMessage();									
				AppLog.Logger.log(40000, this, "Unable to patch " + fileOnClientToRestore.getAbsolutePath() + " due to a server-side error: " + serverMsg);
				VersioningWarning vw = new VersioningWarning(fileOnClientToRestore.getAbsolutePath(), 6, 0);
				vw.write(dosBackupLog, transferStats);

			} else {

				return result;
			}


		} catch (IOException e) {
			AppLog.Logger.log(40000, this, "Unable to restore " + fileOnClientToRestore.getAbsolutePath() + " - " + e.getMessage());
		} catch (common.RecordParseException rpe) {
			AppLog.Logger.log(40000, this, "Unable to restore " + fileOnClientToRestore.getAbsolutePath() + " - " + rpe.getMessage());
		} finally {

			// This finally runs on every exit from the try, including the returns in the patch
			// branch, so an encrypted file is always decrypted again. A failed decryption replaces
			// whatever value was being returned with -3.
			if (fileEncryptionRequired == true && decryptRestoredFile(fileOnClientToRestore, encryptionPassword, bdHolder.getBackupLogWriter(), bdHolder.getProfile()) == false) {
				return -3;					
			}

			AppLog.Logger.log(10000, "SyncrifyClientBase", "Processing finished for: " + fileOnClientToRestore.getAbsolutePath() + ", job number: " + bdHolder.getJobNumber());
		}

		// Reached after an I/O or parse exception, or after an error response from the server.
		return -1;

	}
	
	/**
	 * This method does the following: 
	 * 1. Downloads the file from the server
	 * 2. Converts to plain text if it was encrypted at client
	 */
	public final boolean restoreFile(BackupProfile profile, File selectedFile, File actualFile, String remoteFilePath, 
			DataOutputStream dosBackupLog, BackupFolder bf, String encryptionPasswordDuringRestore) {

		if (statusListener.isRestoreAborted() == true) {
			return false;
		}
		
		// we want absolute files for both selected and actual. If they are different, then requested is 'Version restore'
		// And if they are same, then the request is 'Restore selected file'
		if (selectedFile.equals(actualFile) && actualFile.exists()) {
			// request is same for both actual file and the version kept at the server. Restore after patching
			return restoreSelectedFile(profile, selectedFile, dosBackupLog, bf, encryptionPasswordDuringRestore);
		} else {
			// request is to select a file (remoteFileSpec), and save it at a different location (targetFileSpec).
			return restoreAndDecrypt(profile, selectedFile, actualFile, remoteFilePath, dosBackupLog, encryptionPasswordDuringRestore);
		}

	}

	private boolean restoreAndDecrypt(BackupProfile profile, File restoreMe, File targetRestoredFile,
			String remoteFilePath, DataOutputStream dosBackupLog, String encryptionPasswordDuringRestore) {

		statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORING", restoreMe.getName(), "0"));
		boolean answer					= downloadFile(profile, restoreMe, targetRestoredFile, remoteFilePath, dosBackupLog);
		boolean haveToDecrypt 			= false;
		
		// An empty or null password skips decryption even if the downloaded file is encrypted.
		haveToDecrypt					= (encryptionPasswordDuringRestore != null && encryptionPasswordDuringRestore.length() > 0);

		if (statusListener.isRestoreAborted() == false && answer == true && haveToDecrypt == true) {
			// here is the local decryption logic. download the file, and if successful, decrypt it.
			// If unsuccessful, give back a suitable message

			statusListener.displayStatus(Messages.getInstance().getString("STS_DECRYPTING", restoreMe.getName()));
			app.sysutil.FileEncryptor fe	= new app.sysutil.FileEncryptor();
			File tempDecryptedFile 		= new File(targetRestoredFile.getAbsolutePath() + ".decrypted");

			try {

				// if file is encrypted, then we should replace targetRestoredFile with the decrypted file
				// otherwise, we should not do anything.
				if (fe.getEncryptionType(targetRestoredFile) == 1) {

					fe.decrypt(targetRestoredFile, 	tempDecryptedFile, 	encryptionPasswordDuringRestore, false);
					// The downloaded file is deleted before the rename. If the rename fails, only
					// the decrypted copy remains, for example "/r/a.txt.decrypted".
					targetRestoredFile.delete();									// delete the original file that was there
					if (net.NetworkUtils.getInstance().renameFile(tempDecryptedFile, targetRestoredFile) == false) {
						String aMsg = "Failed to rename " + tempDecryptedFile.getAbsolutePath() + " to " + targetRestoredFile.getAbsolutePath();
						AppLog.Logger.log(40000, this, aMsg);
						VersioningWarning vw = new VersioningWarning(aMsg, 6, 0);
						vw.write(dosBackupLog, null);
					}
				}

			} catch (IOException ioe) {
				String aMsg = "Unable to decrypt file after downloading it from the server. " + ioe.getMessage();
				AppLog.Logger.log(40000, this, aMsg);
				aMsg = Messages.getInstance().getString("ERROR_DECRYPTING_AFTR_DOWNLOAD");
				VersioningWarning vw = new VersioningWarning(aMsg, 6, 0);
				vw.write(dosBackupLog, null);
			} catch (common.RecordParseException rpe) {
				// Only error code 2 is reported. Other parse errors leave no log entry, and answer
				// stays true.
				if (rpe.getErrorCode() == 2) {
					String aMsg = targetRestoredFile.getAbsolutePath() + " has been downloaded from the server, but the encryption password is incorrect. You will have to manually decrypt the file using Encryption/Decryption tool";
					AppLog.Logger.log(40000, this, aMsg);
					aMsg = Messages.getInstance().getString("ERROR_DECRYPTING_PWD_INCORRECT", targetRestoredFile.getAbsoluteFile());
					VersioningWarning vw = new VersioningWarning(aMsg, 6, 0);
					vw.write(dosBackupLog, null);			
				}
			}
		}
		
		// attempts to set last modified date of the file
		if (answer == true) {
			try {
				ServerClient sc = new ServerClient();
				String tempRemoteFilePath			= remoteFilePath;
				String lmdFileList;

				String profileSpecification 		= profile.getProfileName();

				lmdFileList							= sc.requestFileList( profile.getServerUrl(-1), 
						profileSpecification, 
						profile.getUserId(), 
						profile.getPassword(), 
						profile.getClientId(), 
						tempRemoteFilePath,
						false,
						false);						

				// A reply that starts with "ERROR: " is treated as a failed lookup, and the
				// timestamp is left unchanged.
				if (lmdFileList != null && lmdFileList.startsWith("ERROR: ") == false) {
					RemoteFileInfo fileInfo = new RemoteFileInfo(lmdFileList.trim());
					long lmd			= fileInfo.getLastModified();
					long fileLength		= fileInfo.getSize();
					
					// This profile is built from the name alone so that its time offset can be
					// read.
					BackupProfile dummyProfile = new BackupProfile(profileSpecification);	// this is to obtain the time difference between client and server 

					// A size mismatch is only logged, and the restore still counts as successful.
					if (targetRestoredFile.length() != fileLength) {
						AppLog.Logger.log(30000, this, "The size of the restored file does not match with the server. Server size: " + fileLength + ", client size: " + targetRestoredFile.length());
					}
					
					applyFileOwnership(profile.getFileOwner(), targetRestoredFile);
					targetRestoredFile.setLastModified(lmd + dummyProfile.getTimeOffset());														// set the local date/time equal to the one set on server
					
				} else {
					AppLog.Logger.log(40000, this, "Wanted to fetch file list to set LMD, but an error was returned");
				}

			} catch (IOException e) {
				AppLog.Logger.log(40000, this, "Unable to set last modified date of the file after restore. " + e.getMessage());
			} catch (common.RecordParseException e) {
				AppLog.Logger.log(40000, this, "Unable to set last modified date of the file after restore. Cannot parse server response. " + e.getMessage());
			}
		}

		
		
		if (answer == true) {
			statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORED_SUCCESS", restoreMe.getName()));						
			VersioningWarning vw = new VersioningWarning(targetRestoredFile.getAbsolutePath(), 8, targetRestoredFile.length());
			vw.write(dosBackupLog, null);			
		} else {
			statusListener.displayStatus(Messages.getInstance().getString("STS_RESTORED_FAILURE", restoreMe.getName()));
		}
		
		return answer;
	}
}
