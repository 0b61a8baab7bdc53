package com.velronia.syncrify.client;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import com.velronia.commons.core.ManagedComponent;
import com.velronia.commons.diff.Differ;
import com.velronia.commons.diff.FilePiece;
import com.velronia.commons.errors.ArchiveException;
import com.velronia.http.HttpExchange;
import com.velronia.logging.ActivityLog;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.syncrify.protocol.PatchRequestMessage;
import com.velronia.syncrify.protocol.PatchResponseMessage;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.SyncTokenMessage;

/**
 * Restores files from the server in one of two ways: a full download over HTTP, or a block patch
 * computed against the local copy. Both paths optionally wrap the file in an encrypt/decrypt pass.
 */
public final class BackupClient implements ManagedComponent, ClientCallbacks {
	private ClientStatus stats = new ClientStatus();
	private int clientVersion = 433;
	private ClientProfile profile = null;

	private boolean cancelled = false;

	private boolean running = true;

	/**
	 * Read once at class load. A non-numeric max.file.part value makes parseLong throw during
	 * static initialisation. The default is 2^40 = 1099511627776 bytes.
	 */
	private static long MAX_FILE_PART_SIZE = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));	// 1 TB (1024 * 1024 * 1024 * 1024)

	private boolean paused2 = false;

	private String errorMessage;

	private boolean aborted = false;
	
	private boolean active = false;
	
	protected boolean paused = false;
	private TransferListener progressReporter;

	/** Downloads file from the server and stores in the client */
	private boolean downloadFile(ClientProfile profile, File file, File folderFile, String filePath, DataOutputStream os) {
		
		// The server-side name always uses '/' separators, e.g. "docs\a.txt" becomes "docs/a.txt".
		filePath = filePath.replace('\\', '/');
		
		String url = profile.getServerUrlPart(-1) + "/app";
		Map paramMap = new HashMap();
		paramMap.put("operation", "dnwa");
		// Built as profile name, '$', then path, e.g. "Home$docs/a.txt".
		paramMap.put("fn", profile.getProfileName() + "$" + filePath);
		paramMap.put("uid", profile.getUserEmail());
		paramMap.put("pwd", profile.getPassword());

		HttpExchange res = null;
		try {
			// An existing target is deleted before the server is contacted. If the delete fails,
			// the restore stops and nothing is requested.
			delete: {
				if (folderFile.exists()) {
					if (folderFile.delete()) {
						break delete;
					}
					String text = Messages.getInstance().getFormatted("ERROR_CANNOT_DELETE_B4_RESTORE", folderFile.getAbsolutePath(), file.getAbsolutePath());
					new BackupLogEntry(text, 6, 0L).write(os, null);
					return false;
				}
			}

			SyncrifyHttpClient client = new SyncrifyHttpClient();
			res = client.sendRequest(url, paramMap, 60000);
			
			File folderParent = folderFile.getParentFile();
			// A failed mkdirs is only logged. The FileOutputStream below then fails and the catch
			// returns false.
			if (!folderParent.exists()) {
				if (!folderParent.mkdirs()) {
					ActivityLog.instance.log(40000, this, "Unable to create folder structure for " + folderFile.getParentFile());
				}
			}
			
			FileOutputStream fos = new FileOutputStream(folderFile);
			int i = 0;
			long totalLength = 0;
			byte buf[] = new byte[4096];
			long marker = 0;
			// The loop ends only when read returns -1. With a 4096-byte buffer, progress is shown
			// at most every 50 reads, which is at most 204800 bytes.
			while ((i = res.getInputStream().read(buf)) != -1) {
				totalLength += i;
				if (i > 0) {
					fos.write(buf, 0, i);
				}
				marker++;
				// progressReporter must be non-null here. On cancel, the partly written file is
				// left in place.
				if (progressReporter.isCancelled()) {
					String text = Messages.getInstance().getString("STS_RESTORE_ABORTED");
					new BackupLogEntry(text, 6, 0L).write(os, null);
					fos.close();
					return false;
				}
				if (marker % 50 == 0) {
					progressReporter.showError(Messages.getInstance().getFormatted("STS_RESTORING", file.getName(), GlobalUtils.formatByteSize(totalLength)));
				}
			}
			fos.close();
			res.getInputStream().close();
			res.getOutputStream().close();

			return true;
		} catch (Throwable e) {
			String text = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", file.getAbsolutePath(), e.getMessage());
			new BackupLogEntry(text, 6, 0L).write(os, null);
			ActivityLog.instance.log(40000, "SyncrifyClientBase", text);
			return false;
		}
	}

	/**
	 * Restores a file from the server, sending a file patch command when the
	 * local file is not empty. job must not be <code>null</code> or an
	 * exception will occur
	 *
	 * @return the restored file size, or a negative value on failure
	 */
	private long restoreJob(BackupJob job, File localFile, File tmpFile, DataOutputStream os) {
		String profileName = job.getProfileName();
		String fileName = job.getFileName();
		String userEmail = job.getUserEmail();
		String scopePath = job.getScopePath();
		File folderFile = job.getFolderFile();
		String serverUrl = job.getServerUrl();
		String serverUrlPart = buildBatchUrl(serverUrl);
		String encryptionKey = job.getEncryptionKey();

		// Stays -2 unless a branch below sets it. A response type other than 14 or 1, or a type 14
		// status other than 1, 2 or 3, therefore returns -2. Other results are -1 for I/O, archive
		// or server-token errors and -3 for encryption failures.
		long totalBytesSent = -2;

		if (progressReporter != null) {
			progressReporter.showError("Restoring " + localFile.getAbsolutePath());
		}
		
		// A key that is null or only whitespace disables encryption.
		boolean encrypt = (encryptionKey != null && encryptionKey.trim().length() > 0);

		// A missing file is created empty so that its zero length sends it down the whole-file
		// path below.
		if (!localFile.exists()) {
			try {
				if (localFile.getParentFile() != null) {
					localFile.getParentFile().mkdirs();
				}
				localFile.createNewFile(); // First create a zero byte file
			} catch (IOException e) {
				ActivityLog.instance.logWithCause(40000, "SyncrifyClientBase", "Unable to create: " + localFile.getAbsolutePath() + ". " + e.getMessage(), e);
				String text = localFile.getAbsolutePath() + " - " + Messages.getInstance().getString("ERROR_CREATING_LOCAL_FILE");
				new BackupLogEntry(text, 6, 0L).write(os, stats);
				return -2L;
			}
		} else {
			// An existing local file is encrypted before the patch request, so the block checksums
			// and the MD5 below are computed over the encrypted bytes. The finally block decrypts
			// it again.
			if (encrypt) {
				if (!encryptFile(localFile, encryptionKey, os)) {
					return -3;
				}
			}
		}

		// Empty local files and jobs of type 2 are restored whole
		if (localFile.length() == 0L || job.getType() == 2) {
			long n2;
			if ((n2 = restoreWholeFile(job, localFile)) >= 0L) {
				if (encrypt) {
					if (!decryptRestoredFile(localFile, encryptionKey, os, job.getProfile())) {
						return -3;
					}
				}
				BackupLogEntry backupLogEntry = new BackupLogEntry(localFile.getAbsolutePath(), 8, n2);
				backupLogEntry.write(os, stats);
			} else if (n2 < 0L) {
				String message = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", localFile.getAbsolutePath(), "");
				new BackupLogEntry(message, 6, 0L).write(os, stats);
			}
			return n2;
		}

		// The local file is not empty: ask the server for a patch against it
		try {
			Differ differ = new Differ();
			// Both sizes come from the local file, so the block size depends only on its length.
			int n3 = Differ.computeBlockSize(localFile.length(), localFile.length());
			PatchRequestMessage msg;
			(msg = new PatchRequestMessage(job.getJobNumber(), 0L)).setFileName(fileName);
			msg.setUserEmail(userEmail);
			msg.setProfileName(profileName);
			msg.setJobNumber(job.getJobNumber());
			msg.setBlockSize(n3);
			String checksum = FileEncryptor.md5Hex(localFile);
			msg.setChecksum(checksum);
			msg.setFiles(scopePath, folderFile, localFile, tmpFile, true);
			URLConnection conn;
			OutputStream out2 = (conn = this.openConnection(serverUrlPart, 18000000)).getOutputStream();
			msg.writeHeader(out2);
			// The returned pieces must be kept, because applyPatch needs the same pieces and block
			// size n3 that the server saw.
			FilePiece[] pieces = msg.writeBlocks(out2, localFile, differ, n3);
			InputStream in;
			// The response is read before out2 is closed.
			ProtocolMessage protocolResponseMessage = ProtocolMessage.read(in = conn.getInputStream());
			out2.close();
			in.close();

			if (protocolResponseMessage.getType() == 14) {
				PatchResponseMessage bar;
				if ((bar = (PatchResponseMessage) protocolResponseMessage).getStatus() == 2) {
					// This branch needs clientVersion of at least 435; the field starts at 433.
					if (localFile.length() == 0L && this.clientVersion >= 435) {
						// If the server facilitated sending the full zero
						// byte file then we don't have to run expensive restore
						// algorithm
						// just save the file and move on
						localFile.delete();
						if (bar.getPatchFile() == null) {
							localFile.createNewFile();
						} else {
							bar.getPatchFile().renameTo(localFile);
						}
						totalBytesSent = localFile.length();
						localFile.setLastModified(bar.getLastModified());
						restoreOwnership(job.getProfile().getProfileFile(), localFile);
					} else {
						// Now we need to use Differ object to restore the
						// actual file
						TempFileManager tfm;
						// The patch is rebuilt into a temp file from the pieces sent in the
						// request. If deleting the original or renaming the temp file fails, this
						// is only logged. The restored size is still reported and the patch file
						// is still deleted.
						tmpFile = (tfm = TempFileManager.getInstance()).createTempFile("sync", false, null);
						differ.applyPatch(pieces, n3, bar.getPatchFile(), localFile, tmpFile);
						if (!localFile.delete()) {
							ActivityLog.instance.log(40000, this, "Could not delete the original file on client. Could not restore.");
						} else {
							if (!tmpFile.renameTo(localFile)) {
								ActivityLog.instance.log(40000, this, "Unable to rename patched temp file to the actual file.");
							} else {
								restoreOwnership(job.getProfile().getProfileFile(), localFile);
								localFile.setLastModified(bar.getLastModified());
							}
						}
						totalBytesSent = bar.getRestoredSize();
						bar.getPatchFile().delete();
					}
					BackupLogEntry backupLogEntry;
					(backupLogEntry = new BackupLogEntry(localFile.getAbsolutePath(), 5, totalBytesSent)).write(job.getOutputStream(), stats);
				} else if (bar.getStatus() == 3) {
					BackupLogEntry backupLogEntry;
					(backupLogEntry = new BackupLogEntry(localFile.getAbsolutePath(), 2, 0L)).write(job.getOutputStream(), stats);
					localFile.setLastModified(bar.getLastModified());
					totalBytesSent = 0;
				} else if (bar.getStatus() == 1) {
					totalBytesSent = 0;
				}
			} else if (protocolResponseMessage.getType() == 1) {
				// A type 1 response carries a token; here it is logged as a server-side error
				// code.
				String errCode = ((SyncTokenMessage) protocolResponseMessage).getToken();

				ActivityLog.instance.log(40000, this, "Unable to patch " + localFile.getAbsolutePath() + " due to a server-side error: " + errCode);

				BackupLogEntry backupLogEntry;
				(backupLogEntry = new BackupLogEntry(localFile.getAbsolutePath(), 6, 0L)).write(os, stats);
				totalBytesSent = -1L;
			}
		} catch (IOException e) {
			ActivityLog.instance.log(40000, this, "Unable to restore " + localFile.getAbsolutePath() + " - " + e.getMessage());
			return -1L;
		} catch (ArchiveException e) {
			ActivityLog.instance.log(40000, this, "Unable to restore " + localFile.getAbsolutePath() + " - " + e.getMessage());
			return -1L;
		} finally {
			// Runs on every exit from the try, including the IOException and ArchiveException
			// returns. Returning -3 here replaces whatever value the try or catch was returning.
			if (encrypt) {
				if (!decryptRestoredFile(localFile, encryptionKey, job.getOutputStream(), job.getProfile())) {
					return -3;
				}
			}
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Processing finished for: " + localFile.getAbsolutePath() + ", job number: " + job.getJobNumber());
		}
		return totalBytesSent;
	}	

	public final boolean restoreFile(final ClientProfile profile, File localFile, File folderFile, String filePath, DataOutputStream os, FileEntry fileDescription, String transferPasswordHash) {		
		// progressReporter must be non-null throughout restoreFile.
		if (progressReporter.isCancelled()) {
			return false;
		}
		// When the target is the local file itself and it exists, the in-place patch path is used.
		// Otherwise the whole file is downloaded.
		if (localFile.equals(folderFile) && folderFile.exists()) {
			return restoreEncrypted(profile, localFile, os, fileDescription, transferPasswordHash);
		} 
		return downloadAndDecrypt(profile, localFile, folderFile, filePath, os, transferPasswordHash);
	}

	private boolean downloadAndDecrypt(final ClientProfile profile, File localFile, File folderFile, String filePath, DataOutputStream os, String transferPasswordHash) {
		
		progressReporter.showError(Messages.getInstance().getFormatted("STS_RESTORING", localFile.getName(), "0"));
		boolean success = downloadFile(profile, localFile, folderFile, filePath, os);
		boolean encrypt = (transferPasswordHash != null && transferPasswordHash.length() > 0);
		if (!progressReporter.isCancelled() && success && encrypt) {
			progressReporter.showError(Messages.getInstance().getFormatted("STS_DECRYPTING", localFile.getName()));
			
			// We need to decrypt this file
			FileEncryptor fileEncryptor = new FileEncryptor();

			// Decrypts into a ".decrypted" sibling and then replaces folderFile. A failed rename
			// is only logged, and success stays true.
			File decryptedFile = new File(folderFile.getAbsolutePath() + ".decrypted");
			try {
				fileEncryptor.transform(folderFile, decryptedFile, transferPasswordHash, false);
				folderFile.delete();
				if(!decryptedFile.renameTo(folderFile)) {
					String text = "Failed to rename " + decryptedFile.getAbsolutePath() + " to " + folderFile.getAbsolutePath();
					ActivityLog.instance.log(40000, this, text);
					BackupLogEntry backupLogEntry = new BackupLogEntry(text, 6, 0L);
					backupLogEntry.write(os, null);
				}
			} catch (IOException ioe) {
				ActivityLog.instance.log(40000, this, "Unable to decrypt file after downloading it from the server. " + ioe.getMessage());
				String errorMessage = Messages.getInstance().getString("ERROR_DECRYPTING_AFTR_DOWNLOAD");
				BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
				backupLogEntry.write(os, null);
			} catch (ArchiveException ae) {
				// ArchiveException codes other than 2 are not logged here.
				if (ae.getCode() == 2) {
					ActivityLog.instance.log(40000, this, folderFile.getAbsolutePath() + " has been downloaded from the server, but the encryption password is incorrect. You will have to manually decrypt the file using Encryption/Decryption tool");
					String errorMessage = Messages.getInstance().getFormatted("ERROR_DECRYPTING_PWD_INCORRECT", folderFile.getAbsoluteFile());
					BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
					backupLogEntry.write(os, null);
				}
			}
		}

		// After a download, the server's listing entry gives the size and modification time. A
		// size mismatch is only logged.
		if (success) {
			ServerRequestClient serverRequestClient = new ServerRequestClient();
			try {
				String profileName = profile.getProfileName();
				String response;
				if ((response = serverRequestClient.fetchFileList(profile.getServerUrlPart(-1), profileName, profile.getUserEmail(), profile.getPassword(), profile
						.getEncryptionKey(), filePath, false, false)) != null
						&& !response.startsWith("ERROR: ")) {
					FileStatus fileStatus;
					long lmt = (fileStatus = new FileStatus(response.trim())).getModifiedTime();
					long serverSize = fileStatus.getSize();
					// The server's modification time is shifted by the time zone offset of a profile built from the name
					ClientProfile tmpProfile = new ClientProfile(profileName);
					if (folderFile.length() != serverSize) {
						ActivityLog.instance.log(30000, this, "The size of the restored file does not match with the server. Server size: " + serverSize + ", client size: " + folderFile.length());
					}
					restoreOwnership(profile.getProfileFile(), folderFile);
					folderFile.setLastModified(lmt + tmpProfile.getTimeZoneOffset());
				} else {
					ActivityLog.instance.log(40000, this, "Wanted to fetch file list to set LMD, but an error was returned");
				}
			} catch (IOException ioe) {
				ActivityLog.instance.log(40000, this, "Unable to set last modified date of the file after restore. " + ioe.getMessage());

			} catch (ArchiveException ae) {
				ActivityLog.instance.log(40000, this, "Unable to set last modified date of the file after restore. Cannot parse server response. " + ae.getMessage());
			}
			progressReporter.showError(Messages.getInstance().getFormatted("STS_RESTORED_SUCCESS", localFile.getName()));
			BackupLogEntry backupLogEntry = new BackupLogEntry(folderFile.getAbsolutePath(),
					8, folderFile.length());
			backupLogEntry.write(os, null);
		} else {
			progressReporter.showError(Messages.getInstance().getFormatted("STS_RESTORED_FAILURE", localFile.getName()));
		}
		return success;	
	}

	public final boolean restoreEncrypted(ClientProfile profile, File localFile, DataOutputStream os, FileEntry fileFromServer, String transferPasswordHash) {
		
		if (fileFromServer != null) {
			profile.getIncludedObjects().add(fileFromServer);
		}

		// Encrypt the file
		boolean encrypt = (transferPasswordHash != null && transferPasswordHash.length() > 0);
		long lmt = -2;
		String originalName = localFile.getAbsolutePath();
		File restoreTo = localFile;
		// The file is encrypted in place with the transfer password before the patch. Its
		// modification time is captured first because rewriting the file changes it.
		if (encrypt && localFile.exists()) {
			lmt = localFile.lastModified();
			FileEncryptor fileEncryptor = new FileEncryptor();

			File encryptedFile = new File(originalName + ".encrypted");
			try {
				fileEncryptor.transform(localFile, encryptedFile, transferPasswordHash, true);
				if (!localFile.delete()) {
					String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_DELETE", originalName);
					BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
					backupLogEntry.write(os, null);
					return false;
				} else {
					if(!encryptedFile.renameTo(localFile)) {
						String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", originalName);
						BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
						backupLogEntry.write(os, null);
						return false;
					} else {
						// Keep the original modification time on the encrypted file
						localFile = new File(originalName);
						localFile.setLastModified(lmt);
					}
				}
			} catch (Throwable e) {
				String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", originalName, e.getMessage());
				BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
				backupLogEntry.write(os, null);
				ActivityLog.instance.log(40000, this, "Unable to encrypt " + originalName + ". Error - " + e.getMessage());
				return false;
			}
		}

		boolean success = false;

		// Get our hands on the file
		FileEntry rootFileEntry = null;
		// If no top-level folder matches and the parent is a root directory, an entry is
		// synthesised with the absolute path as its name and an empty path and checksum.
		if ((rootFileEntry = profile.findTopLevelFolder(localFile)) == null) {
			if(GlobalUtils.isRootDirectory(localFile.getParentFile())) {
				rootFileEntry = new FileEntry();
				rootFileEntry.setName(localFile.getAbsolutePath());
				rootFileEntry.setChecksum("");
				rootFileEntry.setPath("");
			}
		}

		if (rootFileEntry == null) {
			ActivityLog.instance.log(40000, this, "Unable to find the selected file in the profile. Cannot continue.");
		} else {
			// Send this file as a batch request
			int numBackupRequests = 0;
			// A non-negative result is used as the job number for restoreJob and sendBatchEnd. A
			// negative result leaves success false, but the decryption below still runs.
			if ((numBackupRequests = sendBackupRequest(
				profile.getServerUrlPart(progressReporter.getThreadCount()), profile.getUserEmail(), profile.getPassword(), 1,
				profile.getEncryptionKey(), profile.getProfileName(), profile.getVersionsToKeep(), profile.getTimeZoneOffset(), profile.getBackupType(), null, true,
				2, false)) >= 0 ) {

				// Now restore the file
				File targetFile = new File(rootFileEntry.getName());
				long bytesTransferred = 0;
				// A failed restore is counted as 0 bytes. success still becomes true once the
				// batch request was accepted.
				if ((bytesTransferred = restoreJob(new BackupJob(this.clientVersion, profile, numBackupRequests, true, profile.getUserEmail(),
						profile.getPassword(), profile.getProfileName(), targetFile, profile.getServerUrlPart(progressReporter.getThreadCount()), "", rootFileEntry.getPath(), 
						null, os, profile.getEncryptionKey(), "", targetFile, false, false, -1, profile.getDirection(), profile.getBackupType(), false),
						localFile, restoreTo, os)) < 0) {
					ActivityLog.instance.log(40000, this, "Unable to restore " + localFile.getAbsolutePath());
					bytesTransferred = 0;
				}
				// The batch is always closed once it was opened, even when the restore failed.
				sendBatchEnd(2, numBackupRequests, profile.getServerUrlPart(progressReporter
						.getThreadCount()), bytesTransferred, profile.getUserEmail(),
						profile.getProfileName());
				success = true;
			}
		}

		if (encrypt && localFile.exists()) {
			// Decrypt the file
			FileEncryptor fileEncryptor = new FileEncryptor();

			File decryptedFile = new File(originalName + ".decrypted");
			try {
				// Re-read so the time set by the restore survives the decryption rewrite.
				lmt = localFile.lastModified();
				fileEncryptor.transform(localFile, decryptedFile, transferPasswordHash, false);
				if (!localFile.delete()) {
					String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_DELETE", originalName);
					BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
					backupLogEntry.write(os, null);
					return false;
				} else {
					if(decryptedFile.renameTo(localFile)) {
						localFile = new File(originalName);
						localFile.setLastModified(lmt);
					} else {
						String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", originalName);
						BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
						backupLogEntry.write(os, null);
						return false;
					}
				}
			} catch (IOException e) {
				String errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_ENCRYPT", originalName, e.getMessage());
				BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
				backupLogEntry.write(os, null);
				ActivityLog.instance.log(40000, this, "Unable to encrypt " + originalName + ". Error - " + e.getMessage());
				return false;
			} catch (ArchiveException e) {
				if (e.getCode() == 2) {
					ActivityLog.instance.log(40000, this, "File " + originalName + " was encrypted using a different password. You will have to manually decrypt it using the correct password.");
					String errorMessage = Messages.getInstance().getFormatted("ERROR_DECRYPTING_PWD_INCORRECT", originalName);
					BackupLogEntry backupLogEntry = new BackupLogEntry(errorMessage, 6, 0L);
					backupLogEntry.write(os, null);
					return false;
				}
				// For codes other than 2, the partial decrypted file is removed and success is
				// returned unchanged.
				decryptedFile.delete();
			}
		}
		return success;
	}
}
