package com.velronia.syncrify.client;

import com.velronia.archive.api.Abortable;
import com.velronia.archive.exceptions.ArchiveException;
import com.velronia.logging.ActivityLog;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.syncrify.protocol.ActionResultsResponse;
import com.velronia.syncrify.protocol.BlockSignatureResponse;
import com.velronia.syncrify.protocol.FileInfoRecord;
import com.velronia.syncrify.protocol.FileListRequest;
import com.velronia.syncrify.protocol.ProtocolLimits;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.StatusResponse;
import com.velronia.syncrify.protocol.SyncTokenMessage;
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
 * Client side of a Syncrify backup: sends file lists and file data to the
 * server.
 */
public final class BackupClient implements Abortable, ClientCallbacks {

	/**
	 * Largest part of a file that is handled at once. It can be set with the
	 * -Dmax.file.part=? VM switch.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));

	/**
	 * Totals of the log entries processed so far.
	 */
	private ClientStatus stats = new ClientStatus();

	/** The client version */
	private int clientVersion = 433;

	private ClientProfile profile = null;

	/**
	 * Progress phase shown by reportProgress: 3 while the file list is gathered, 4 once it is
	 * sent, 6 when done, and 0 after an error or abort.
	 */
	private int phase = 1;

	private boolean cancelled = false;

	/**
	 * When true, the file list request carries option 1.
	 */
	private boolean running = true;

	private boolean paused2 = false;

	/**
	 * Set when the server returns an error of token type 3; errorMessage then holds its text.
	 */
	private boolean failed = false;

	private String errorMessage;

	private int retryCount = 0;

	private String extraTags = "";

	/**
	 * When true, the file list request carries option 2.
	 */
	private boolean active = false;

	/**
	 * Only when true are step-by-step status messages passed to logMessage.
	 */
	protected boolean paused = false;

	private TransferListener progressReporter;

	/**
	 * Sends one file to the server, either in full or as a patch against the
	 * copy the server already has.
	 * 
	 * @return false if an error occurred.
	 */
	private boolean patchFile(int syncToken, boolean serverPingRequired, String backupType, String userEmail,
			String password, String callerProfile, File rootDir, File startDirectoryObj, File file,
			String destinationURL, String serverURL, DataOutputStream stream, List results, File destFile,
			boolean forceUpload) {

		// Records how far the exchange got, so the I/O error log can tell them apart: 1 sending
		// the request, 2 opening the response, 3 reading it, 4 waiting on a busy server, 5 sending
		// a new file, 6 matched, 7 patching.
		int step = 0;
		BackupLogEntry bEntry = null;
		long startTime = System.currentTimeMillis();
		try {
			// Checked before any connection is opened, so an aborted backup sends nothing more for
			// this file.
			if (isAborted()) {
				ActivityLog.instance.log(10000, "SyncrifyClientBase",
						"Backup aborted by the client");
				return false;
			}

			// If the destination is the root directory itself, the file's own
			// path is used.
			String filePath;
			// Compared by reference: only the very same File object as rootDir takes this branch,
			// not another File with an equal path.
			if (rootDir == destFile) {
				filePath = startDirectoryObj.getAbsolutePath();
			} else if (destFile.isFile()) {
				// The destination is a single file
				filePath = destFile.getAbsolutePath();
			} else {
				// Compute the relative path of the file
				String relativePath = startDirectoryObj.getAbsolutePath().substring(rootDir.getAbsolutePath()
						.length());
				// For rootDir /data and startDirectoryObj /data/docs/a.txt the relative part is
				// /docs/a.txt, so with destFile /backup the path becomes /backup/docs/a.txt.
				// startDirectoryObj must lie under rootDir; a shorter path makes substring throw.
				File rFile = new File(destFile, relativePath);
				filePath = rFile.getAbsolutePath();
			}

			ActivityLog.instance.log(10000, "SyncrifyClientBase",
					"Inside startRemoteCopyFileOnePartOnly. Processing: " + filePath);

			// Time the initial query to the server.
			long rt2 = System.currentTimeMillis();

			URLConnection connection = openConnection(serverURL, 3600000);
			OutputStream os = connection.getOutputStream();

			FileInfoRecord blockSigRequest = new FileInfoRecord(syncToken, 0L);
			blockSigRequest.setUserEmail(userEmail);
			blockSigRequest.setPassword(password);
			blockSigRequest.setBackupType(backupType);
			blockSigRequest.setSyncToken(syncToken);

			if (forceUpload) {
				ActivityLog.instance.log(10000, "SyncrifyClientBase",
						"Calculating MD5 signature on the client.");
			}
			blockSigRequest.setFileInfo(callerProfile, rootDir, startDirectoryObj, file, forceUpload);

			step = 1;
			blockSigRequest.writeTo(os);
			if (paused) {
				logMessage(1, Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE"));
			}
			ActivityLog.instance.log(10000, "SyncrifyClientBase",
					"Initial request sent to server.");

			step = 2;
			InputStream is = connection.getInputStream();

			step = 3;
			ProtocolMessage response = ProtocolMessage.readMessage(is);
			// Both streams are closed only after the whole response is read.
			os.close();
			is.close();

			long rt3 = System.currentTimeMillis();
			ActivityLog.instance.log(10000, "SyncrifyClientBase", "Initial query took: "
					+ (rt3 - rt2) + " ms.");

			// A token mismatch is only warned about; the response is still used.
			if (response.getSyncToken() != blockSigRequest.getSyncToken()) {
				ActivityLog.instance.log(30000, this,
						"Server did not return the correct syncToken.");
			}

			if (paused) {
				logMessage(1, Messages.getInstance().getFormatted("STS_PATCHING_FILE", startDirectoryObj.getName()));
			}

			// The server is still busy; wait for its final response
			if (response.getProtocol() == 16) {

				step = 4;
				response = waitForResponse(syncToken, serverURL, response, blockSigRequest.getSyncToken());
			}
			ActivityLog.instance.log(10000, "SyncrifyClientBase",
					"Response handler's protocol: " + response.getProtocol());

			// Protocol 1 is an error reply. Its text is always logged. Token type 3 marks the
			// whole backup as failed, token type 2 logs only this file with code 6, and either way
			// this file returns false.
			if (response.getProtocol() == 1) {
				SyncTokenMessage errResponse = (SyncTokenMessage) response;
				logMessage(3, errResponse.getToken());
				if (errResponse.getTokenType() == 3) {
					errorMessage = errResponse.getToken();
					failed = true;
				} else if (errResponse.getTokenType() == 2) {
					bEntry = new BackupLogEntry(filePath, 6, 0L);
					bEntry.writeTo(stream, stats);
				}

				ActivityLog.instance.log(10000, "SyncrifyClientBase",
						"An error occurred: " + errorMessage);
				return false;
			}

			if (response.getProtocol() == 3) {

				BlockSignatureResponse blockSigResponse = (BlockSignatureResponse) response;

				// Status returned by the server:
				// 2 - file is not known to the server and has to be sent,
				// 1 - file matches the server copy,
				// 3 - file differs and has to be updated.
				if (blockSigResponse.getType() == 2) {
					ActivityLog.instance.log(10000, "SyncrifyClientBase", "File "
							+ filePath + " does not exist on the server.");
					step = 5;
					// The upload uses the sync token the server returned, not the local syncToken
					// argument.
					long serverSyncToken = response.getSyncToken();
					// Files longer than ProtocolLimits.singleRequestSize are sent in parts; a file
					// of exactly that size or less goes in one request.
					long length = file.length();
					// Large files are sent in parts, smaller ones in a single request
					int returnStatus = length > ProtocolLimits.singleRequestSize
							? sendFileToServer(syncToken, serverPingRequired, startDirectoryObj, file, serverURL,
									serverSyncToken, length, 4, 0L)
							: sendFileInOneRequest(syncToken, file, serverURL, serverSyncToken, length, 0);
					if (returnStatus == 0) {
						bEntry = new BackupLogEntry(filePath, 1, file.length());
						bEntry.writeTo(stream, stats);
						if (results != null) {
							results.add(bEntry);
						}
						// bytesProcessed grows by the whole file length for a new file, by the
						// patch length for an update and by 0 for a match.
						stats.bytesProcessed += bEntry.getSize();
						if (results == null && stream == null) {
							// If there is no logging or collection of results,
							// then at least print it to the output.
							System.out.println(bEntry.toString());
						}
						progressReporter.fileProcessed(startDirectoryObj.getAbsolutePath(), 3, bEntry.getSize());
						return true;
					} else if (returnStatus == 2 || returnStatus == 3) {
						bEntry = new BackupLogEntry(filePath, 6, 0L);
						bEntry.writeTo(stream, stats);
						progressReporter.fileProcessed(startDirectoryObj.getAbsolutePath(), 3, bEntry.getSize());
						return false;
					}
				} else if (blockSigResponse.getType() == 1) {
					ActivityLog.instance.log(10000, "SyncrifyClientBase",
							filePath + " matches with server copy.");
					step = 6;
					bEntry = new BackupLogEntry(filePath, 2, 0L);
					bEntry.writeTo(stream, stats);
					if (results != null) {
						results.add(bEntry);
					}
					stats.bytesProcessed += bEntry.getSize();

					if (results == null && stream == null) {
						// If there is no logging or collection of results,
						// then at least print it to the output.
						System.out.println(bEntry.toString());
					}

				} else if (blockSigResponse.getType() == 3) {
					step = 7;
					ActivityLog.instance.log(10000, "SyncrifyClientBase", filePath
							+ " needs to be updated.");
					long c2sPatchLen = uploadChangedFile(syncToken, serverPingRequired, startDirectoryObj, file,
							serverURL, blockSigResponse, response.getSyncToken());

					boolean doFullCopy = false;
					// A negative length from uploadChangedFile means the patch was not applied:
					// the file is logged with code 6 and size 0, and false is returned. A
					// zero-length patch still counts as success.
					if (c2sPatchLen >= 0L) {
						bEntry = new BackupLogEntry(filePath, 3, c2sPatchLen);
					} else {
						bEntry = new BackupLogEntry(filePath, 6, 0L);
						doFullCopy = true;
					}
					bEntry.writeTo(stream, stats);
					if (results != null) {
						results.add(bEntry);
					}
					stats.bytesProcessed += bEntry.getSize();

					if (results == null && stream == null) {
						// If there is no logging or collection of results,
						// then at least print it to the output.
						System.out.println(bEntry.toString());
					}
					progressReporter.fileProcessed(startDirectoryObj.getAbsolutePath(), 2, bEntry.getSize());
					return !doFullCopy;
				} else {
					ActivityLog.instance.log(40000, this,
							"Invalid status sent by the server.", new Throwable());
				}
			}
			// Also reached for an unknown server type, and for a send status other than 0, 2 or 3;
			// those cases return true with no log entry written.
			return true;
		} catch (ConnectException e) {
			// ConnectException and MalformedURLException are IOException subclasses, so their
			// catches must stay before the IOException catch or Java rejects them as unreachable.
			logMessage(3, "Unable to connect to the target server: "
					+ destinationURL
					+ ". "
					+ "Please ensure the server is running and a firewall on either end is not "
					+ "blocking the traffic.");
			return false;
		} catch (MalformedURLException e) {
			ActivityLog.instance.log(40000, this, e.getMessage(), e);
			return false;
		} catch (IOException e) {
			// filePath is out of scope here, so the failure is logged under the source path.
			bEntry = new BackupLogEntry(startDirectoryObj.getAbsolutePath(), 6, 0L);
			bEntry.writeTo(stream, stats);

			ActivityLog.instance.log(40000, this,
					"Unable to patch due to I/O error. State: " + step + ". " + startDirectoryObj.getAbsolutePath()
							+ " - " + e.getMessage() + ". Error occurred after "
							+ GlobalUtils.formatDuration(System.currentTimeMillis() - startTime));
			return false;
		} catch (ArchiveException e) {
			ActivityLog.instance.log(40000, this, e.getMessage(), e);
			return false;
		} catch (Throwable e) {
			ActivityLog.instance.log(40000, this,
					"Unexpected error occurred when patching " + startDirectoryObj.getAbsolutePath() + ". Error: "
							+ e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Returns true if send file list is successful.
	 * 
	 * @param job
	 *            the job whose file list is sent to the server.
	 */
	private boolean sendFileListForMatching(BackupJob job) {
		File listFile = null;
		ServerPinger serverPinger = null;
		try {
			if (paused) {
				logMessage(1, Messages.getInstance().getString("STS_GATHERING_FILE_LIST"));
			}

			phase = 3;
			reportProgress();

			// Send list of all files collected on the client from the disk
			FileListRequest flo = new FileListRequest(job.getSyncToken());
			if (running) {
				flo.addOption(1);
			}
			if (active) {
				flo.addOption(2);
			}

			flo.setAbortMonitor(this);
			flo.setBackupType(job.getBackupType());
			flo.setProfileName(job.getProfileName());
			flo.setUserEmail(job.getUserEmail());
			flo.setPassword(job.getPassword());
			flo.setIncludedObjects(job.getIncludedObjects());
			flo.setFileSelection(job.getIncludedObjects(), job.getExcludedObjects());
			flo.setFileFilter(job.getFileFilter());
			flo.setSyncToken(job.getSyncToken());

			// If the client version is greater than 492 then ping the server
			// while the file list is written.
			if (clientVersion > 492) {
				serverPinger = new ServerPinger(job.getSyncToken(), 0L, job.getServerUrl());
				serverPinger.start();
				ActivityLog.instance.log(10000, "SyncrifyClientBase",
						"Pinging the server during matching process.");
			}

			listFile = TempFileManager.getInstance().newTempFile("flist");
			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(listFile));
				flo.writeTo(bos);
				ActivityLog.instance.log(10000, "SyncrifyClientBase", "Closing BOS");
				bos.close();
			} finally {
				// Stopped in finally so the pinger thread does not keep running when writing the
				// list throws.
				if (serverPinger != null) {
					serverPinger.stop();
				}
			}

			// Write the errors collected while listing files to the job log
			// and then clear them
			if (flo.getErrors().size() > 0) {
				int xCount = 0;
				for (xCount = 0; xCount < flo.getErrors().size(); xCount++) {
					BackupLogEntry bEntry = (BackupLogEntry) flo.getErrors().get(xCount);
					bEntry.writeTo(job.getLogStream(), stats);
				}
				flo.getErrors().clear();
			}

			HttpURLConnection connection = openConnection(job.getServerUrl(), 3600000);
			// The list is first written in full to a temp file so its exact length is known before
			// fixed-length streaming begins.
			connection.setFixedLengthStreamingMode((int) listFile.length());
			OutputStream os = connection.getOutputStream();

			if (paused) {
				logMessage(1, Messages.getInstance().getString("STS_SENDING_FILE_LIST"));
			}
			GlobalUtils.writeFileToStream(listFile, os);

			if (listFile.delete()) {
				ActivityLog.instance.log(10000, "SyncrifyClientBase",
						"Delete temp file for BOS");
			} else {
				ActivityLog.instance.log(30000, this,
						"Unable to delete temporary file for BOS. " + listFile.getAbsolutePath());
			}

			InputStream is = connection.getInputStream();
			ProtocolMessage response = ProtocolMessage.readMessage(is);
			os.close();
			is.close();

			if (progressReporter != null) {
				progressReporter.updateStatus(Messages.getInstance().getString("STS_FILE_LIST_SENT"));
			}
			phase = 4;
			reportProgress();

			if (response == null) {
				ActivityLog.instance.log(40000, this, "Invalid protocol number.",
						new Throwable());
			} else {
				//
				// Wait for the generation of file list from server to finish
				//
				if (response.getProtocol() == 16) {
					long startWaitTime = System.currentTimeMillis();
					// Polls every 3 seconds on a new connection, sending a type 10 status request
					// with the job's sync token, until the server replies with something other
					// than protocol 16. An interrupt during the sleep ends the wait early.
					while (true) {
						connection = openConnection(job.getServerUrl(), 600000);
						os = connection.getOutputStream();
						StatusResponse sr = new StatusResponse(job.getSyncToken(), 0L);
						sr.setRequestType(10);
						sr.writeTo(os);

						is = connection.getInputStream();
						response = ProtocolMessage.readMessage(is);
						os.close();
						is.close();

						if (response.getProtocol() == 16) {
							if (progressReporter != null) {
								progressReporter.updateStatus(((StatusResponse) response).getMessage());
							}
						} else {
							break;
						}

						try {
							Thread.sleep(3000L);
						} catch (InterruptedException e) {
							break;
						}
						if (System.currentTimeMillis() > startWaitTime + 18000000L) {
							throw new ArchiveException(
									"Waited for server response for 2 hours. Timing out.");
						}
					}
				}

				// Server returns an error message
				if (response.getProtocol() == 1) {
					// Display the message in the status box
					SyncTokenMessage errResponse = (SyncTokenMessage) response;
					logMessage(3, errResponse.getToken());

					if (errResponse.getTokenType() == 3) {
						errorMessage = errResponse.getToken();
						failed = true;
					}
				} else if (response.getProtocol() == 10) {
					progressReporter
							.updateStatus(Messages.getInstance().getString("STS_RECEIVING_FILE_LIST"));
					processFileList(job, (ActionResultsResponse) response);
				}
			}

			phase = 6;
			// Checked after the server reply, so an abort during matching still reports phase 0
			// and LM_BACKUP_ABORTED.
			if (isAborted()) {
				phase = 0;
				errorMessage = Messages.getInstance().getString("LM_BACKUP_ABORTED");
				reportProgress();
				logMessage(3, errorMessage);
				return false;
			}

			return true;
		} catch (ConnectException e) {
			// ConnectException, UnknownHostException, MalformedURLException and
			// FileNotFoundException all extend IOException, so they must come before its catch.
			// Every failure path sets phase 0 and errorMessage and returns false.
			phase = 0;
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_FIREWALL", job.getServerAddress());
			errorMessage = msg;
			reportProgress();
			logMessage(3, errorMessage);
		} catch (MalformedURLException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this,
					"The URL for the server is not specified correctly. " + e.getMessage(), e);
		} catch (UnknownHostException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this,
					"Unable to connect to the server. Host name cannot be resolved. "
							+ e.getMessage(), e);
		} catch (FileNotFoundException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance
					.log(40000,
							this,
							"Unable to communicate to the server. Make sure you are connecting to a Syncrify server. You typically get this error if you connect to a regular web server that cannot understand syncrify protocol.",
							e);
		} catch (IOException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		} catch (ArchiveException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		} catch (Throwable e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		}
		return false;
	}

	public final void processSeedList(ClientProfile profile) {
		long start = System.currentTimeMillis();
		List includes = profile.getIncludedObjects();
		List excludes = profile.getExcludedObjects();

		// If the server version check fails, seeding stops before any backup request is sent.
		if (!checkServerVersion(profile.getServerUrlPart(progressReporter.getThreadCount()))) {
			return;
		}

		// The token returned here identifies this seeding session in every later request,
		// including the batch end.
		int syncToken = sendBackupRequest(profile.getServerUrlPart(progressReporter.getThreadCount()),
				profile.getUserEmail(), profile.getPassword(), includes.size(), profile.getEncryptionKey(),
				profile.getProfileName(), profile.getVersionsToKeep(), profile.getTimeZoneOffset(),
				profile.getBackupType(), null, false, false, 0, true);

		StringBuffer statusMessage = new StringBuffer();
		if (!sendFilesToServer(syncToken, includes, excludes, profile, statusMessage)) {
			progressReporter.reportError(errorMessage);
		}
		// Runs whether or not sending the files succeeded, so the batch is always ended.
		sendBatchEnd(1, syncToken, profile.getServerUrlPart(progressReporter.getThreadCount()), 0L,
				profile.getUserEmail(), profile.getProfileName());

		long end = System.currentTimeMillis();
		String header = Messages.getInstance().getFormatted("STS_SEEDING_COMPLETE",
				GlobalUtils.formatDuration(end - start));
		// The completion header goes first, then a blank line, then the collected per-file status.
		statusMessage = new StringBuffer(header).append("\r\n\r\n").append(statusMessage.toString());
		progressReporter.updateStatus(statusMessage.toString());
		progressReporter.reportCompletion(statusMessage.toString());
	}

	/**
	 * Returns true upon successful backup.
	 * 
	 * @return true if the backup is successful.
	 */
	private boolean runBackupOperation(BackupJob job) {

		BackupLogEntry bEntry = null;
		if (paused) {
			logMessage(1, Messages.getInstance().getString("STS_GATHERING_FILE_LIST"));
		}

		phase = 3;
		reportProgress();

		ClientThreadManager threadRunner = new ClientThreadManager(job, this, this);
		try {
			threadRunner.backup();

			// Success sets phase 6 without calling reportProgress; the error paths below set phase
			// 0 and do report.
			phase = 6;
			return true;
		} catch (IOException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		} catch (ArchiveException e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;

			// For error code 100 the message names the failing entry; record
			// it in the job log.
			if (e.getErrorCode() == 100) {
				// For error code 100 the exception message is used as the entry's path.
				bEntry = new BackupLogEntry(e.getMessage(), 6, 0L);
				bEntry.writeTo(job.getLogStream(), stats);
			}

			reportProgress();
			ActivityLog.instance.log(40000, this,
					"Unable to connect to the server. " + e.getMessage(), e);
		} catch (Throwable e) {
			String msg = Messages.getInstance().getFormatted(
					"ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			errorMessage = msg;
			phase = 0;
			reportProgress();
			ActivityLog.instance.log(40000, this, "Generic error occurred. " + e.getMessage(),
					e);
		}
		return false;
	}
}
