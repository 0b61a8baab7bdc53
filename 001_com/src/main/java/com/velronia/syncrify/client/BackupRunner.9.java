package com.velronia.syncrify.client;

import errors.RecordParseException;
import core.LogSource;
import logging.Log;
import protocol.BusyResponse;
import protocol.ChunkLimits;
import protocol.ClientRequest;
import com.velronia.syncrify.protocol.ErrorResponse;
import protocol.FileListRequest;
import protocol.FileStatusResponse;
import protocol.FolderResponse;
import com.velronia.syncrify.protocol.ProtocolMessage;
import settings.Timeouts;
import com.velronia.crypto.FileUtils;
import app.crypt.TempFileManager;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Runs backup work against the server and tracks its progress. It passes itself as the callback to
 * FileListRequest and ClientTransferManager.
 */
public final class BackupRunner implements LogSource, ClientCallbacks {
	
	// Track backup stats
	private TransferStats transferStats = new TransferStats();
	
	// Build number of the server, used to decide whether certain features
	// (such as pinging during the matching process) are available.
	private int serverBuildNumber = 433;
	
	private BackupProfile currentProfile = null;
	
	/**
	 * Values used here: 1 initial, 3 gathering the file list, 4 list sent, 6 finished, 0 failed or
	 * aborted.
	 */
	private int jobState = 1;
	private boolean cancelRequested = false;
	private boolean autoRetry = true;
	private boolean processing = false;
	private boolean serverRejected = false;
	private String errorMessage;
	
	private boolean aborted = false;
	protected boolean showStatus = false;
	/**
	 * Defaults to 1099511627776 bytes, which is 2^40. A non-numeric "max.file.part" property
	 * throws NumberFormatException while the class loads.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));
	private BackupListener statusListener;
	
	/**
	 * Sends one file's request and acts on the server's answer. Returns false on abort, error or
	 * failed transfer. Returns true on success and also on any status or protocol it does not
	 * recognise.
	 */
	private boolean patchRemoteFile(int jobNumber, boolean isCompressed, String uid,
			String password, String profileName, String serverPath, File folder, File localInputFile,
			File localOutputFile, String remoteServer, String serverUrl,
			DataOutputStream fileStatusReport, List<VersioningWarning> versioningLogList, File reportThisError,
			boolean checkSeedFile) {
		
		long timePosted = System.currentTimeMillis();
		// Records how far the exchange got, so the I/O error log shows where it failed. 1 is
		// writing the request, 2 opening the reply, 3 parsing it, 4 waiting while busy, then 5, 6
		// and 7 for new, matching and changed files.
		int step = 0;
		
		// Placeholder so the catch blocks always have a non-null path to report.
		String referencePath = "NotSet";
		
		try {
			if (shouldAbort()) {
				Log.log(10000, "SyncrifyClientBase", "Backup aborted by the client");
				return false;
			}
			
			// This compares references, not equals(). Otherwise the input path is re-rooted under
			// reportThisError; for example, folder /data, input /data/a/b.txt and reportThisError
			// /mirror give /mirror/a/b.txt. The input path must start with the folder path, or
			// substring() gives a wrong suffix or throws.
			if (folder == reportThisError) {
				referencePath = localInputFile.getAbsolutePath();
			} else {
				if (reportThisError.isFile()) {
					referencePath = reportThisError.getAbsolutePath();
				} else {
					String temp = localInputFile.getAbsolutePath().substring(folder.getAbsolutePath().length());
					referencePath = (new File(reportThisError, temp)).getAbsolutePath();
				}
			}
			
			Log.log(10000, "SyncrifyClientBase", "Inside startRemoteCopyFileOnePartOnly. Processing: " + referencePath);
			
			long operationStartTime = System.currentTimeMillis();
			
			// 3600000 ms is a one-hour timeout.
			URLConnection connection = openConnection(serverUrl, 3600000);
			OutputStream outputStr = connection.getOutputStream();
			
			ClientRequest request = new ClientRequest(jobNumber, 0L);
			request.setPassword(password);
			request.setProfileName(profileName);
			request.setUserId(uid);
			request.setSyncToken(jobNumber);
			
			if (checkSeedFile) {
				Log.log(10000, "SyncrifyClientBase", "Calculating MD5 signature on the client.");
			}
			request.setFile(serverPath, folder, localInputFile, localOutputFile, checkSeedFile);
			
			step = 1;
			request.writeTo(outputStr);
			
			if (showStatus) {
				logMessage(1, Messages.getInstance().get("STS_WAITING_FOR_RESPONSE"));
			}
			
			Log.log(10000, "SyncrifyClientBase", "Initial request sent to server.");
			
			step = 2;
			InputStream input = connection.getInputStream();
			step = 3;
			ProtocolMessage response = ProtocolMessage.read(input);
			
			outputStr.close();
			input.close();
			
			long timeTaken = System.currentTimeMillis() - operationStartTime;
			Log.log(10000, "SyncrifyClientBase", "Initial query took: " + timeTaken + " ms.");
			
			// A token mismatch is only logged as a warning and processing continues.
			if (response.getSyncToken() != request.getSyncToken()) {
				Log.log(30000, this, "Server did not return the correct syncToken.");
			}
			
			if (showStatus) {
				logMessage(1, Messages.getInstance().format("STS_PATCHING_FILE", localInputFile.getName()));
			}
			
			// Protocol 16 is a busy reply. It is polled until a real answer arrives before the
			// checks below.
			if (response.getProtocol() == 16) {
				step = 4;
				response = waitForServerResponse(jobNumber, serverUrl, response, request.getSyncToken());
			}
			
			Log.log(10000, "SyncrifyClientBase", "Response handler's protocol: " + response.getProtocol());
			
			// Protocol 1 is an error. Severity 3 keeps the message and marks the server as
			// rejecting. Severity 2 writes a failure entry (code 6). Other severities are only
			// logged.
			if (response.getProtocol() == 1) {
				ErrorResponse err = (ErrorResponse)response;
				
				logMessage(3, err.getErrorMessage());
				
				if (err.getSeverity() == 3) {
					// Keep the message received from the server
					errorMessage = err.getErrorMessage();
					serverRejected = true;
				} else if (err.getSeverity() == 2) {
					VersioningWarning warning = new VersioningWarning(referencePath, 6, 0L);
					warning.write(fileStatusReport, transferStats);
				}
				Log.log(10000, "SyncrifyClientBase", "An error occurred: " + errorMessage);
				return false;
			}
			
			// Anything other than a file status reply (protocol 3) counts as success.
			if (response.getProtocol() != 3) {
				return true;
			}
			
			FileStatusResponse fileResp = (FileStatusResponse)response;
			// Status 2 means the file is missing on the server.
			if (fileResp.getStatus() == 2) {
				Log.log(10000, "SyncrifyClientBase", "File " + referencePath + " does not exist on the server.");
				step = 5;
				long syncToken = response.getSyncToken();
				
				// New file: send it whole, or in parts when it is larger than the single-part limit
				long fileSize = localOutputFile.length();
				int result;
				
				// The size checked is that of the output file, not the input file.
				if (fileSize > ChunkLimits.maxSinglePartSize)
					result = sendChunkedFile(jobNumber, isCompressed, 
							localInputFile, localOutputFile, serverUrl, syncToken, fileSize, 4, 0L);
				else
					result = sendWholeFile(jobNumber, localOutputFile, serverUrl, syncToken, fileSize, 0);
				
				// 0 is success: the entry is recorded with code 1 and the sent byte count is added
				// to the totals.
				if (result == 0) {
					VersioningWarning warning = new VersioningWarning(referencePath, 1, localOutputFile.length());
					warning.write(fileStatusReport, transferStats);
					if (versioningLogList != null)
						versioningLogList.add(warning);
					transferStats.totalBytes += warning.getSize();
					// With neither a list nor a report stream, the entry goes to standard output.
					if (versioningLogList == null && fileStatusReport == null)
						System.out.println(warning.toString());
					
					statusListener.fileProcessed(localInputFile.getAbsolutePath(), 3, warning.getSize());
					
					return true;
				}
				// Only 2 and 3 count as failures. Any other result returns true with no log entry.
				if (result != 2 && result != 3) {
					return true;
				}
				VersioningWarning warning = new VersioningWarning(referencePath, 6, 0L);
				warning.write(fileStatusReport, transferStats);
				
				statusListener.fileProcessed(localInputFile.getAbsolutePath(), 3, warning.getSize());
				return false;
			}
			
			// Status 1 means the server copy matches. The entry is built with size 0.
			if (fileResp.getStatus() == 1) {
				// The server copy matches, nothing to send
				Log.log(10000, "SyncrifyClientBase", referencePath + " matches with server copy.");
				step = 6;
				VersioningWarning warning = new VersioningWarning(referencePath, 2, 0L);
				warning.write(fileStatusReport, transferStats);
				if (versioningLogList != null)
					versioningLogList.add(warning);
				
				transferStats.totalBytes += warning.getSize();
				if (versioningLogList == null && fileStatusReport == null)
					System.out.println(warning.toString());
				return true;
			}
			
			// An unknown status is logged with a stack trace but still counts as success.
			if (fileResp.getStatus() != 3) {
				Log.log(40000, this, "Invalid status sent by the server.", new Throwable());
				return true;
			}
			
			step = 7;
			Log.log(10000, "SyncrifyClientBase", referencePath + " needs to be updated.");
			
			// Non-negative is the byte count sent; negative means the patch failed.
			long result = patchFile(jobNumber, isCompressed, localInputFile, localOutputFile, 
					serverUrl, fileResp, response.getSyncToken(), new File(referencePath));
			
			boolean showError = false;
			VersioningWarning warning;
			if (result >= 0L)
				warning = new VersioningWarning(referencePath, 3, result);
			else {
				warning = new VersioningWarning(referencePath, 6, 0L);
				showError = true;
			}
			
			warning.write(fileStatusReport, transferStats);
			if (versioningLogList != null)
				versioningLogList.add(warning);
			transferStats.totalBytes += warning.getSize();
			if (versioningLogList == null && fileStatusReport == null)
				System.out.println(warning.toString());
			
			statusListener.fileProcessed(localInputFile.getAbsolutePath(), 2, warning.getSize());
			
			if (showError) {
				return false;
			}
			return true;
		} catch (ConnectException e) {
			logMessage(3, "Unable to connect to the target server: " + remoteServer
					+ ". Please ensure the server is running and a firewall on either end is not blocking the traffic.");
			return false;
		} catch (MalformedURLException e) {
			Log.log(40000, this, e.getMessage(), e);
			return false;
		} catch (IOException e) {
			// The I/O message is appended to the path so the report shows the cause.
			VersioningWarning warning = new VersioningWarning(referencePath + " - " + e.getMessage(), 6, 0L);
			warning.write(fileStatusReport, transferStats);
			
			Log.log(40000, this, "Unable to patch due to I/O error. State: " + step + ". " + localInputFile.getAbsolutePath() + " - " + e.getMessage() +
					". Error occurred after " + FileUtils.formatDuration(System.currentTimeMillis() - timePosted));
			return false;
		} catch (RecordParseException e) {
			Log.log(40000, this, e.getMessage(), e);
			return false;
		} catch (Throwable e) {
			Log.log(40000, this, "Unexpected error occurred when patching " + localInputFile.getAbsolutePath() + ". Error: " + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Builds the file list, sends it, waits out busy replies and processes the folder response.
	 * Every failure sets jobState to 0 and errorMessage before updateProgress, so the listener
	 * sees both together.
	 */
	private boolean syncFileList(BackupDefinition profile) {
		try {
			if (showStatus) {
				logMessage(1, Messages.getInstance().get("STS_GATHERING_FILE_LIST"));
			}
			jobState = 3;
			updateProgress();
			
			FileListRequest fileListHeader = new FileListRequest(profile.getJobNumber());
			// Option 1 asks for auto-retry. Option 2 marks an earlier abort.
			if (autoRetry) {
				fileListHeader.addOption(1);
			}
			
			if (aborted) {
				fileListHeader.addOption(2);
			}
			fileListHeader.setCallback(this);
			fileListHeader.setUserId(profile.getUserId());
			fileListHeader.setClientId(profile.getClientId());
			fileListHeader.setPassword(profile.getPassword());
			fileListHeader.setProfileName(profile.getProfileName());
			fileListHeader.setSourceFolders(profile.getSourceFolders());
			fileListHeader.setFolderMapping(profile.getSourceFolders(), profile.getFolderMapping());
			fileListHeader.setExclusions(profile.getExclusions());
			fileListHeader.setSyncToken(profile.getJobNumber());
			
			ServerPinger pinger = null;
			// Pinging needs server build above 492. With the default of 433, it stays off until
			// the build number is updated.
			if (serverBuildNumber > 492) {
				pinger = new ServerPinger(profile.getJobNumber(), 0L, profile.getServerUrl());
				pinger.start();
				Log.log(10000, "SyncrifyClientBase", "Pinging the server during matching process.");
			}
			
			// The list goes to a temp file first so its length is known before the request is
			// opened.
			File outputFile = TempFileManager.getInstance().createTempFile("flist");
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
				fileListHeader.writeTo(bos);
				Log.log(10000, "SyncrifyClientBase", "Closing BOS");
				bos.close();
			} finally {
				if (pinger != null) {
					pinger.stop();
				}
			}
			
			// Entries gathered while writing the list go to the backup log. They are then cleared
			// so they are not written twice.
			if (fileListHeader.getPendingLogEntries().size() > 0) {
				for (int i = 0; i < fileListHeader.getPendingLogEntries().size(); i++) {
					VersioningWarning record = (VersioningWarning)fileListHeader.getPendingLogEntries().get(i);
					record.write(profile.getBackupLogWriter(), transferStats);
				}
				fileListHeader.getPendingLogEntries().clear();
			}
			
			HttpURLConnection connection = openConnection(profile.getServerUrl(), 3600000);
			// Fixed-length streaming is used only when chunking is off.
			if (ClientConfig.getInstance().getChunkSize() <= 0) {
				connection.setFixedLengthStreamingMode((int)outputFile.length());
			}
			
			OutputStream output = connection.getOutputStream();
			if (showStatus) {
				logMessage(1, Messages.getInstance().get("STS_SENDING_FILE_LIST"));
			}
			FileUtils.copy(outputFile, output);
			
			// Failing to delete the temp file is only logged.
			if (outputFile.delete()) {
				Log.log(10000, "SyncrifyClientBase", "Delete temp file for BOS");
			} else {
				Log.log(30000, this, "Unable to delete temporary file for BOS. " + outputFile.getAbsolutePath());
			}
			
			InputStream input = connection.getInputStream();
			ProtocolMessage response = ProtocolMessage.read(input);
			output.close();
			input.close();
			
			if (statusListener != null) {
				statusListener.displayStatus(Messages.getInstance().get("STS_FILE_LIST_SENT"));
			}
			
			jobState = 4;
			updateProgress();
			
			if (response == null) {
				Log.log(40000, this, "Invalid protocol number.", new Throwable());
			} else {
				// Check if this response indicates, the server is busy. If yes, then
				// keep on sending the request back and forth until we get a normal response.
				if (response.getProtocol() == 16) {
					// Each poll opens a new connection with a 10-minute timeout and sends a
					// BusyResponse with status 10. Polls are 3 s apart. The loop ends on a
					// non-busy reply, on interrupt, or after maxWaitHours; for example, 2 hours is
					// 7,200,000 ms.
					long startWaiting = System.currentTimeMillis();
					
					while (true) {
						URLConnection connection2 = openConnection(profile.getServerUrl(), 600000 /* 10 minutes */);
						OutputStream output2 = connection2.getOutputStream();
						
						BusyResponse busyResponse = new BusyResponse(profile.getJobNumber(), 0L);
						busyResponse.setStatus(10);
						busyResponse.writeTo(output2);
						
						InputStream input2 = connection2.getInputStream();
						response = ProtocolMessage.read(input2);
						output2.close();
						input2.close();
						
						if (response.getProtocol() != 16) {
							break;
						}
						
						// Set the busy response as status
						if (statusListener != null) {
							statusListener.displayStatus(((BusyResponse)response).getStatusMessage());
						}
						
						try {
							Thread.sleep(3000L);
						} catch (InterruptedException e) {
							break;
						}
						
						if (System.currentTimeMillis() > startWaiting + 3600000L * Timeouts.maxWaitHours) {
							throw new RecordParseException("Waited for server response for 2 hours. Timing out.");
						}
					}
				}
				
				// Protocol 10 carries the folder list. Other protocols are ignored.
				if (response.getProtocol() == 1) {
					ErrorResponse err = (ErrorResponse)response;
					logMessage(3, err.getErrorMessage());
					
					if (err.getSeverity() == 3) {
						// Keep the message received from the server
						errorMessage = err.getErrorMessage();
						serverRejected = true;
					}
				} else if (response.getProtocol() == 10) {
					statusListener.displayStatus(Messages.getInstance().get("STS_RECEIVING_FILE_LIST"));
					processFileList(profile, (FolderResponse)response);
				}
			}
			
			jobState = 6;
			// An abort seen at the end turns the finished state back into 0 with the aborted
			// message.
			if (!shouldAbort()) {
				return true;
			}
			jobState = 0;
			errorMessage = Messages.getInstance().get("LM_BACKUP_ABORTED");
			updateProgress();
			logMessage(3, errorMessage);
			return false;
		} catch (ConnectException e) {
			jobState = 0;
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_FIREWALL", profile.getRemoteServer());
			updateProgress();
			logMessage(3, errorMessage);
			return false;
		} catch (MalformedURLException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Log.log(40000, this, "The URL for the server is not specified correctly. " + e.getMessage(), e);
			return false;
		} catch (UnknownHostException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Log.log(40000, this, "Unable to connect to the server. Host name cannot be resolved. " + e.getMessage(), e);
			return false;
		} catch (FileNotFoundException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Log.log(40000, this, "Unable to communicate to the server. Make sure you are connecting to a Syncrify server. You "
					+ "typically get this error if you connect to a regular web server that cannot understand syncrify protocol.", e);
			return false;
		} catch (IOException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Log.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		} catch (RecordParseException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Log.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		} catch (Throwable e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Log.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Returns quietly if the server version check fails. The batch job is always ended, even when
	 * uploading fails.
	 */
	public final void seed(BackupProfile oneProfile) {
		long start = System.currentTimeMillis();
		List<IncludedFileHolder> includedFileHolders = oneProfile.getIncludedFileHolders();
		List<ExcludedFileEntry> excludedFileList = oneProfile.getExcludedFileList();
		if (!checkServerVersion(oneProfile.getServerUrl(statusListener.getPreferredHostIndex()))) {
			return;
		}
		int jobNumber = startJob(oneProfile.getServerUrl(statusListener.getPreferredHostIndex()), oneProfile.getUserId(),
				oneProfile.getProfileName(), includedFileHolders.size(), oneProfile.getComputerName(),
				oneProfile.getPassword(), oneProfile.getOsName(), oneProfile.getClientVersion(),
				oneProfile.getDescription(), null, false, false, 0, true, 0);
		StringBuffer infoMessage = new StringBuffer();
		if (!uploadFiles(jobNumber, includedFileHolders, excludedFileList, oneProfile, infoMessage)) {
			statusListener.displayError(errorMessage);
		}
		endBatchJob(1, jobNumber, oneProfile.getServerUrl(statusListener.getPreferredHostIndex()), 0L,
				oneProfile.getUserId(), oneProfile.getPassword());
		long end = System.currentTimeMillis();
		String message = Messages.getInstance().format("STS_SEEDING_COMPLETE", FileUtils.formatDuration(end - start));
		// Details collected during the upload follow the completion message after a blank line.
		message = message + "\r\n\r\n" + infoMessage.toString();
		statusListener.displayStatus(message);
		statusListener.displayInfoMessage(message);
	}
	
	/**
	 * Delegates the transfer to ClientTransferManager. On success, jobState becomes 6 without
	 * calling updateProgress.
	 */
	private boolean runTransferManager(BackupDefinition bdHolder) {
		if (showStatus) {
			logMessage(1, Messages.getInstance().get("STS_GATHERING_FILE_LIST"));
		}
		jobState = 3;
		updateProgress();
		ClientTransferManager manager = new ClientTransferManager(bdHolder, this, this);
		try {
			manager.run();
			jobState = 6;
			return true;
		} catch (IOException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Log.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		} catch (RecordParseException e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			// Only code 100 also writes a failure entry to the backup log.
			if (e.getCode() == 100) {
				VersioningWarning warning = new VersioningWarning(e.getMessage(), 6, 0L);
				warning.write(bdHolder.getBackupLogWriter(), transferStats);
			}
			updateProgress();
			Log.log(40000, this, "Unable to connect to the server. " + e.getMessage(), e);
			return false;
		} catch (Throwable e) {
			errorMessage = Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			Log.log(40000, this, "Generic error occurred while executing CTM. " + e.getMessage(), e);
			return false;
		}
	}
}
