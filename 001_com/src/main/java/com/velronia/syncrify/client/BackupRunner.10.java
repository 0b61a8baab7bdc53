package com.velronia.syncrify.client;

import app.build.BuildSettings;
import core.LogSource;
import app.errors.RecordParseException;
import app.files.FileOperations;
import app.logging.AppLog;
import app.platform.AddressUtils;
import app.protocol.BatchResponse;
import app.protocol.BusyResponse;
import app.protocol.ChunkRequest;
import app.protocol.DeltaRequest;
import com.velronia.syncrify.protocol.ErrorResponse;
import app.protocol.FileCountRequest;
import app.protocol.FileStatusResponse;
import com.velronia.syncrify.protocol.ProtocolMessage;
import app.protocol.WholeFileRequest;
import com.velronia.crypto.Base64Codec;
import app.sysutil.FileEncryptor;
import app.crypt.FilterParser;
import com.velronia.crypto.FileUtils;
import app.crypt.TempFileManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Client-side job that transfers files between this client and a Syncrify server.
 */
public final class BackupRunner implements LogSource, ClientCallbacks {
	private TransferStats transferStats = new TransferStats();
	/**
	 * The default is 1099511627776 bytes, which is 1024^4. A value that is not a number makes
	 * class initialization fail.
	 */
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));

	/** Total number of files in the current job */
	private int totalFileCount = 0;

	/** Flag to indicate whether status messages should be displayed or not. */
	protected boolean showStatus = false;

	/** Listener that displays status messages */
	private BackupListener statusListener;

	private int serverBuildNumber = 433;

	/** The currently associated backup profile */
	private BackupProfile currentProfile = null;

	/** State of this job */
	private int jobState = 1;

	private boolean cancelRequested = false;

	private boolean processing = false;

	/** Set when the server returns an error of code 3; remaining transfers are aborted. */
	private boolean serverRejected = false;

	/** If an error occurs when copying, we store it here */
	private String errorMessage;

	/**
	 * Sends only the bytes appended to a file since the copy on the server was made. Used when the server's copy is a prefix of the local file, e.g. a file that
	 * only grows. Small deltas are sent in one request, larger ones in chunks.
	 * 
	 * @return 0 if no delta was sent or the response could not be parsed, 1 on success, 2 on failure
	 */
	private int sendFileWithDelta(int jobNumber, boolean tryToCompress, File fileToSend, String serverUrl, FileStatusResponse fsResponse, long syncToken, File fileForLogging)
			throws IOException {
		try {
			File f = fileToSend;

			// Only files that match the filter are sent as a delta.
			String filter = AppSettings.getInstance().getFilter();
			if (new FilterParser().create(filter, 1).accept(f.getParentFile(), f.getName()) == false) {
				return 0;
			}

			long localFileSize = fileToSend.length();
			long remoteFileSize = fsResponse.getLength();
			// A delta needs the local file to be strictly longer; equal or shorter sizes return 0.
			if (localFileSize <= remoteFileSize) {
				return 0;
			}

			// The server's hash must match the hash of our first remoteFileSize bytes. Otherwise
			// the server copy is not a prefix of this file, and appending would not rebuild it, so
			// 0 is returned.
			String partialFileHash = FileEncryptor.partialHash(fileToSend, remoteFileSize);
			if (partialFileHash.equals(fsResponse.getHash()) == false) {
				return 0;
			}

			// For example, local 1500 and remote 1000 give 500 appended bytes.
			long bytesDifference = localFileSize - remoteFileSize;

			// A difference under one chunk is sent in a single request. The int cast below holds
			// because the difference is smaller than the int chunkSize.
			if (bytesDifference < ChunkRequest.chunkSize) {
				DeltaRequest deltaRequest = new DeltaRequest(jobNumber, syncToken);

				deltaRequest.setDeltaLength(localFileSize - remoteFileSize);

				URLConnection connection = openConnection(serverUrl, 10 * 60 * 1000);
				OutputStream out = connection.getOutputStream();

				RandomAccessFile rndInputFile = new RandomAccessFile(fileToSend, "r");
				// Seeking to the server's length makes only the appended bytes follow the request
				// header.
				rndInputFile.seek(remoteFileSize);
				deltaRequest.writeTo(out);

				ProtocolMessage.copyBytes(rndInputFile, out, (int) (localFileSize - remoteFileSize));

				rndInputFile.close();

				InputStream input = connection.getInputStream();

				ProtocolMessage response = ProtocolMessage.read(input);

				// Only error code 2 turns this into failure (2). Code 3 marks the job rejected but
				// still returns 1.
				int flag = 1; // -1 - failure, 1 - success
				if (response.getType() == 1) {
					ErrorResponse errResp = (ErrorResponse) response;

					logMessage(3, errResp.getMessage());
					if (errResp.getCode() == 3) {
						errorMessage = errResp.getMessage();
						serverRejected = true;
					} else if (errResp.getCode() == 2) {
						AppLog.log(40000, this, "Unable to send entire data to the server. " + errResp.getMessage());
						flag = -1;
					}
				} else {
					if (response.getType() == 5) {
						BatchResponse batchResp = (BatchResponse) response;
						String message = batchResp.getMessage();
						if (message != null && message.length() > 0) {
							logMessage(1, message);
						}
					} else {
						logMessage(4, "Invalid response received from the server.");
					}
				}

				input.close();
				out.close();

				if (flag == -1) {
					return 2;
				}

				return 1;
			} else {
				// The chunked path sends just the difference, starting at the server's length,
				// with protocol 7. Chunk statuses 2 and 3 both count as failure.
				int status = sendChunkedFile(jobNumber, tryToCompress, fileForLogging, fileToSend, serverUrl, syncToken, bytesDifference, 7,
						remoteFileSize);

				if (status == 2 || status == 3) {
					return 2;
				}

				return 1;
			}
		} catch (RecordParseException e) {
			AppLog.log(40000, this, e.getMessage(), e);
		}

		return 0;
	}

	private void copyFileOwnership(File srcFile, File destFile) {
		// Retain ownership

		if (srcFile.exists() == false || destFile.exists() == false) return;

		// Setting the system property ignore.file.ownership.during.restore to "true" skips this
		// step.
		if (System.getProperty("ignore.file.ownership.during.restore", "false").equals("true") == false) {
			FileOperations fio = AddressUtils.getFileOperations();
			try {
				fio.copyOwner(destFile, srcFile);
			} catch (Throwable t) {
				AppLog.log(30000, this, "Unable to update ownership of " + destFile + ". Error - " + t.getMessage());
			}
		}
	}

	@Override
	public final void sendTotalFileCount(BackupDefinition bdHolder, int totalFileCount) {
		this.totalFileCount = totalFileCount;

		// State 4 is reported to listeners before the job moves to 5 for the request itself.
		jobState = 4;
		updateProgress();
		jobState = 5;

		try {
			// This request waits one minute, where the transfers below wait ten.
			URLConnection connection = openConnection(bdHolder.getServerUrl(), 1 * 60 * 1000);
			OutputStream out = connection.getOutputStream();

			FileCountRequest fcRequest = new FileCountRequest(bdHolder.getJobNumber(), 0L);
			fcRequest.setCount(totalFileCount);

			fcRequest.setFileList(bdHolder.getFileList());

			fcRequest.writeTo(out);

			InputStream input = connection.getInputStream();

			try {
				ProtocolMessage response = ProtocolMessage.read(input);
				if (response.getType() == 1) {
					ErrorResponse errResp = (ErrorResponse) response;
					logMessage(3, errResp.getMessage());
					if (errResp.getCode() == 3) {
						errorMessage = errResp.getMessage();
						serverRejected = true;
					}
				} else {
					if (response.getType() == 5) {
						BatchResponse batchResp = (BatchResponse) response;
						String message = batchResp.getMessage();
						if (message != null && message.length() > 0) {
							logMessage(0, message);
						}
					} else {
						logMessage(4, "Invalid response received from the server.");
					}
				}
			} catch (RecordParseException e) {
				AppLog.log(40000, this, e.getMessage(), e);
			}

			out.close();
			input.close();
		} catch (java.io.IOException e) {
			AppLog.log(40000, this, "Unable to send total file count to the server. " + e.getMessage());
		}
	}

	@Override
	public final void logMessage(String message) {
		// Messages without a level are shown only while showStatus is set.
		if (showStatus) {
			logMessage(1, message);
		}
	}

	/**
	 * Sends a file to the server in chunks, starting at the given position.
	 * 
	 * @return 0 on success, 1 if aborted, 2 if the retries for a chunk were exhausted, 3 if the server stopped the transfer
	 */
	private int sendChunkedFile(int jobNumber, boolean tryToCompress, File fileForLogging, File fileToSend, String serverUrl, long syncToken, long fileLength, int protocol,
			long startPosition) throws MalformedURLException, IOException {
		ChunkRequest chunkRequest = new ChunkRequest(jobNumber, syncToken);

		int totalChunks = ChunkRequest.chunkCount(fileLength);
		int status = 0;
		int chunkNumber = 0;
		int retryCount = 0;

		RandomAccessFile rndInputFile = new RandomAccessFile(fileToSend, "r");
		// A positive start position resumes the read there, as delta transfers do.
		if (startPosition > 0) rndInputFile.seek(startPosition);

		logMessage(1, Messages.getInstance().get("STS_TRANSFERRING", fileForLogging.getName() + "."));

		long savedPointerPosition;
		long savedTransferredSoFar;

		long transferredSoFar = 0;

		// Send chunks now
		while (chunkNumber < totalChunks) {
			if (shouldAbort()) return 1;
			if (serverRejected) {
				status = 3;
				break;
			}

			// Debug options that slow down each chunk
			if (AppLog.isEnabled("SleepFor01Seconds")) {
				FileUtils.sleep(30 * 1000);
			}
			if (AppLog.isEnabled("SleepFor05Seconds")) {
				FileUtils.sleep(30 * 1000);
			}
			if (AppLog.isEnabled("SleepFor10Seconds")) {
				FileUtils.sleep(10 * 1000);
			}
			if (AppLog.isEnabled("SleepFor30Seconds")) {
				FileUtils.sleep(30 * 1000);
			}
			if (AppLog.isEnabled("SleepFor60Seconds")) {
				FileUtils.sleep(30 * 1000);
			}

			// If we run into a retry scenario, then we need these pointer positions
			savedPointerPosition = rndInputFile.getFilePointer();
			savedTransferredSoFar = transferredSoFar;

			// A new connection is opened for each chunk.
			AppLog.log(10000, "SyncrifyClientBase", "Processing chunk number " + chunkNumber);
			URLConnection connection = openConnection(serverUrl, 10 * 60 * 1000);
			OutputStream out = connection.getOutputStream();

			int chunkSize = ChunkRequest.chunkSize;

			// The last chunk takes the remainder. For example, with a chunk size of 1000 and 2500
			// bytes over three chunks, it is 500 bytes.
			if (chunkNumber == totalChunks - 1) { // Last chunk
				chunkSize = (int) (fileLength - transferredSoFar);
			}

			chunkRequest.setSyncToken(syncToken);
			chunkRequest.setProtocol(protocol);
			// Chunk numbers go to the server 1-based.
			chunkRequest.setChunkNumber(chunkNumber + 1);
			chunkRequest.setChunkSize(chunkSize);
			chunkRequest.setTotalChunks(totalChunks);

			// The chunk is zipped into a temp file first because its compressed length must be in
			// the header before the body.
			if (tryToCompress) {
				File compressedFile = TempFileManager.getInstance().create("syncr");

				FileOutputStream tempOutputStream = new FileOutputStream(compressedFile);
				ZipOutputStream zipOutputStream = new ZipOutputStream(tempOutputStream);

				ZipEntry ze = new ZipEntry("PDChunk.dat");
				ze.setSize(chunkSize);
				zipOutputStream.putNextEntry(ze);

				transferredSoFar += ProtocolMessage.copyBytes(rndInputFile, zipOutputStream, chunkSize);
				zipOutputStream.closeEntry();

				zipOutputStream.close();
				tempOutputStream.close();

				chunkRequest.setCompressedLength((int) compressedFile.length());
				chunkRequest.writeTo(out);

				AppLog.log(10000, "SyncrifyClientBase", "About to send " + compressedFile.length() + " bytes to the server.");
				FileUtils.streamFile(compressedFile, out);

				// If compression saves 10% or less (for example, 950 of 1000 bytes), the remaining
				// chunks are sent uncompressed.
				if (compressedFile.length() > chunkSize * 90 / 100) {
					AppLog.log(10000, "SyncrifyClientBase",
							"No significant size reduction was achieved when data is compressed. Won't compress the data any more. Actual size: " + chunkSize + ", compressed size: "
									+ compressedFile.length());
					tryToCompress = false;
				}

				compressedFile.delete();
			} else {
				chunkRequest.setCompressedLength(0);
				chunkRequest.writeTo(out);

				AppLog.log(10000, "SyncrifyClientBase", "About to send " + chunkSize + " bytes to the server.");
				transferredSoFar += ProtocolMessage.copyBytes(rndInputFile, out, chunkSize);
			}

			if (chunkNumber == totalChunks - 1) { // Last chunk
				logMessage(1, Messages.getInstance().get("STS_MERGING_ON_SERVER"));
			}

			InputStream input = connection.getInputStream();
			ProtocolMessage response = null;

			// The state is written into the network-error log: 4 means the failure came while
			// polling a busy server, 3 means it came before.
			int state = 3; // To further notify user in case of error

			AppLog.log(10000, "SyncrifyClientBase", chunkSize + " bytes sent succesfully. Reading response...");

			try {
				response = ProtocolMessage.read(input);

				// Only a busy answer with protocol 6 is polled. Any other busy answer falls
				// through and is reported as invalid.
				if (response.getType() == 16) {
					BusyResponse br = (BusyResponse) response;
					if (br.getProtocol() == 6) {
						state = 4;
						response = pollServerResponse(serverUrl, jobNumber);
					} else {
						AppLog.log(30000, this, "Expected protocol should be DELTA_FROM_CLIENT_TO_SERVER.");
					}
				}
				if (response.getType() == 1) {
					ErrorResponse errResp = (ErrorResponse) response;

					// A PleaseRetry error rewinds the file and the byte count to this chunk's
					// start and resends it without advancing chunkNumber. retryCount is never
					// reset, so the five retries cover the whole file, not each chunk.
					if (errResp.getMessage() != null && errResp.getMessage().startsWith("PleaseRetry")) {
						if (retryCount < 5) {
							sleepBeforeRetry(); // give the server some time

							retryCount++;

							input.close();
							out.close();

							rndInputFile.seek(savedPointerPosition);
							transferredSoFar = savedTransferredSoFar;

							AppLog.log(20000, this, "Unable to send entire chunk, will retry. File name: " + fileForLogging.getName() + ", attempt #: " + retryCount);
							continue; // retry sending the same chunk
						}

						status = 2;
						AppLog.log(40000, this, "5 unsuccessful attempts were made to sending chunk for " + fileForLogging.getName() + ". Giving up.");
					}

					logMessage(3, errResp.getMessage());
					// Code 3 marks the job rejected, so the next pass sets status 3 and stops.
					// Code 2 stops at once unless the retries have already set status 2.
					if (errResp.getCode() == 3) {
						errorMessage = errResp.getMessage();
						serverRejected = true;
					} else if (errResp.getCode() == 2) {
						if (status == 0) {
							status = 3;
							break;
						}
					}
				} else {
					if (response.getType() == 5) {
						BatchResponse batchResp = (BatchResponse) response;
						String message = batchResp.getMessage();
						if (message != null && message.length() > 0) {
							logMessage(0, message);
							AppLog.log(10000, "SyncrifyClientBase", "Response from server: " + message);
						}
					} else {
						logMessage(4, "Invalid response received from the server.");
					}
				}
			} catch (RecordParseException e) {
				AppLog.log(40000, this, e.getMessage(), e);
			} catch (java.io.IOException ioe) {
				AppLog.log(40000, this,
						"Unable to send a file in multiple attempts due to a network problem. State = " + state + ", retry attempt number: " + retryCount + ", syncToken: " + syncToken);
				throw ioe;
			}

			input.close();
			out.close();

			// For example, after the second of four chunks this is 2 * 100 / 4 = 50.
			int percentageComplete = (chunkNumber + 1) * 100 / totalChunks; 

			logMessage(1, Messages.getInstance().get("STS_TRANSFERRING_WITH_PERCENT", fileForLogging.getName() , percentageComplete));

			chunkNumber++;
		}

		rndInputFile.close();

		return status;
	}

	/**
	 * Sends an entire file to the server in one request, retrying up to five times when the server asks for it.
	 * 
	 * @return 0 on success, 2 when the retries were exhausted
	 */
	private int sendWholeFile(int jobNumber, File fileToSend, String serverUrl, long syncToken, long fileLength, int depth) throws MalformedURLException, IOException {
		int status = 0;

		// Send files now
		URLConnection connection = openConnection(serverUrl, 10 * 60 * 1000);
		OutputStream out = connection.getOutputStream();

		logMessage(0, "Sending initial copy to the server.");

		WholeFileRequest wfRequest = new WholeFileRequest(jobNumber, syncToken);
		wfRequest.setLength(fileLength);
		wfRequest.setFile(fileToSend);
		wfRequest.writeTo(out);

		InputStream input = connection.getInputStream();

		try {
			ProtocolMessage response = ProtocolMessage.read(input);
			if (response.getType() == 1) {
				ErrorResponse errResp = (ErrorResponse) response;

				// Each retry recurses with depth + 1. Depths 0 to 5 give at most six attempts.
				if (errResp.getMessage().startsWith("PleaseRetry") && depth < 5) {
					out.close();
					input.close();

					// Wait before retrying.
					sleepBeforeRetry();

					// The depth parameter limits the number of retries.
					AppLog.log(20000, this, "Unable to upload " + fileToSend.getName() + ", will retry. Attempt number: " + (depth + 1));
					status = sendWholeFile(jobNumber, fileToSend, serverUrl, syncToken, fileLength, depth + 1);
				} else {
					// At depth 5 any error, not only PleaseRetry, yields status 2.
					if (depth >= 5) status = 2;

					logMessage(3, errResp.getMessage());
					if (errResp.getCode() == 3) {
						errorMessage = errResp.getMessage();
						serverRejected = true;
					}
				}
			} else {
				if (response.getType() == 5) {
					BatchResponse batchResp = (BatchResponse) response;
					String message = batchResp.getMessage();
					if (message != null && message.length() > 0) {
						logMessage(1, message);
					}
				} else {
					logMessage(4, "Invalid response received from the server.");
				}
			}
		} catch (RecordParseException e) {
			AppLog.log(40000, this, e.getMessage(), e);
		}

		out.close();
		input.close();

		return status;
	}

	/**
	 * Tells whether this build uses the same protocol as the one on the server.
	 * 
	 * @return true if the server reports the protocol version this client expects, false otherwise
	 */
	private boolean checkServerVersion(String serverUrl) {
		String url = serverUrl + "/app?operation=version";
		
		try {
			String resp = new ServerPoster().sendRequest(url);
			// A null reply is treated the same as an unparseable one.
			if (resp != null) {
				int intResp = Integer.parseInt(resp.trim());
				// The server must answer exactly 6. Every failure path sets errorMessage and
				// jobState 0 and then reports progress.
				if (intResp != 6) {
					errorMessage = Messages.getInstance().get("ERROR_VERSION_MISMATCH"); 
					jobState = 0;
					updateProgress();
					AppLog.log(40000, this, "The version of your Syncrify client does not match with the one on the server. Please download the latest client.");
					return false;
				}
				return true;
			}

			// Unable to check!
			errorMessage = Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			jobState = 0;
			updateProgress();
			AppLog.log(40000, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
			return false;
		} catch (IOException e) {
			errorMessage = Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", e.getMessage());
			jobState = 0;
			updateProgress();
			AppLog.log(40000, this, "Unable to connect to the server. " + e.getMessage());
			return false;
		} catch (NumberFormatException nfe) {
			errorMessage = Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER"); 
			jobState = 0;
			updateProgress();
			AppLog.log(40000, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
			return false;
		}
	}

	/**
	 * Polls the server every five seconds until it stops answering busy.
	 * 
	 * @return the first response that is not a busy response, or the given response if the wait is interrupted
	 */
	private ProtocolMessage waitForServerResponse(int jobNumber, String serverUrl, ProtocolMessage response, long syncToken) throws MalformedURLException, IOException,
			RecordParseException {
		long loopStartTime = System.currentTimeMillis();

		// The spinner index moves before each display, so the first shown character is "/".
		String statusChars[] = { "|", "/", "--", "\\" };
		int statusIndex = 0;

		int loopCount = 0;
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and returns the last response received.
				break;
			}

			statusIndex++;
			if (statusIndex >= statusChars.length) {
				statusIndex = 0;
			}

			long waitStartTime = System.currentTimeMillis();
			try {
				loopCount++;
				waitStartTime = System.currentTimeMillis();
				URLConnection connection = openConnection(serverUrl, 10 * 60 * 1000);
				OutputStream out = connection.getOutputStream();

				BusyResponse br = new BusyResponse(jobNumber, syncToken);
				br.setProtocol(2);
				br.writeTo(out);

				InputStream input = connection.getInputStream();
				response = ProtocolMessage.read(input);

				out.close();
				input.close();
			} catch (IOException e) {
				AppLog.log(40000, this,
						"Network error occurred after waiting " + (System.currentTimeMillis() - waitStartTime) + " ms. for a response. LoopCount: " + loopCount + ". Error: "
								+ e.getMessage());
				throw e;
			}

			// Any non-busy answer ends polling, including errors, which the caller then handles.
			if (response.getType() != 16) {
				AppLog.log(10000, "SyncrifyClientBase", "Breaking async loop");
				break;
			}

			if (statusListener != null) {
				statusListener.displayStatus(Messages.getInstance().get("STS_WAITING_FOR_RESPONSE") + " " + statusChars[statusIndex]);
				// The response has type 16 here, so it is a BusyResponse.
				ActiveTaskRegistry.getInstance().setStatusText(((BusyResponse) response).getStatus() + " - " + statusChars[statusIndex]);
			}

			// The limit is BuildSettings.serverWaitHours hours from the first poll; for example, 2
			// gives 7,200,000 ms. It is checked only after a busy answer.
			if (System.currentTimeMillis() > (loopStartTime + (60L * 60L * 1000L) * BuildSettings.serverWaitHours)) {
				throw new RecordParseException("Waited for server response for 2 hours. Timing out.");
			}

		} // While(true)

		return response;
	}

	private boolean waitForFileSplitting(String serverUrl, Map<String, String> params) throws IOException {
		// This adds st=status to the caller's map.
		params.put("st", "status");

		// At most 1000 polls. Only "006" answers sleep 10 seconds, so other answers loop at once,
		// and exhausting the polls returns false.
		for (int i = 0; i < 1000; i++) {
			String response = new ServerPoster().sendRequest(serverUrl, params);

			if (response == null) {
				throw new IOException("Unable to connect to server when trying to receive file splitting status.");
			}
			if (response.startsWith("004") || response.startsWith("005")) { // Failure or error
				AppLog.log(40000, this, "Inside file splitter. Server returned an error. " + response.trim());
				return false;
			}
			if (response.startsWith("006")) { // Ongoing
				// After trimming, the percentage starts at index 4; for example, "006 100" gives
				// "100".
				if (response.trim().substring(4).equals("100") == true) { // percentage
					AppLog.log(10000, "SyncrifyClientBase", "Server spliting is over.");
					return true;
				}

				// "fn" must be present and hold Base64 of a UTF-8 name; it is used only for the
				// log line.
				String fn = new String(Base64Codec.decode((params.get("fn")).toCharArray()), "UTF-8");
				AppLog.log(10000, "SyncrifyClientBase", "Waiting for server to complete splitting " + fn);

				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e1) {
					// If it's interrupted, nothing we can do.
				}
			}
		}
		return false;
	}

}
