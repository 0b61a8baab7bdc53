package com.velronia.syncrify.client;

import com.velronia.common.api.Loggable;
import com.velronia.archive.Base64;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.archive.FileEncryptor;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.ParamParser;
import com.velronia.archive.TempFileManager;
import com.velronia.fileattr.FileAttributeHandler;
import com.velronia.logging.ActivityLog;
import com.velronia.common.error.ArchiveException;
import com.velronia.http.BaseHttpClient;
import com.velronia.syncrify.protocol.BlockSignatureResponse;
import com.velronia.syncrify.protocol.FileCountMessage;
import com.velronia.syncrify.protocol.FileData;
import com.velronia.syncrify.protocol.InitialCopyMessage;
import com.velronia.syncrify.protocol.PartialDataChunk;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.StatusResponse;
import com.velronia.syncrify.protocol.SyncTokenMessage;
import com.velronia.syncrify.protocol.TextMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>This class uploads files to Syncrify Server</p>
 */
public final class BackupClient implements Loggable, ClientCallbacks {

	// Overridden with -Dmax.file.part
	private static long maxFilePartSize = Long.parseLong(System.getProperty("max.file.part", "1099511627776"));  // 1 TB

	private FileRecord currentRecord = null;
	/**
	 * Set to 0 after a failed version check, and to 4 then 5 around sending the file count.
	 */
	private int phase = 1;
	private boolean cancelled				= false;
	private boolean running					= true;
	private boolean paused2				= false;
	private boolean failed 					= false;
	private String errorMessage;
	private int retryCount 					= 0;
	private String extraTags					= "";
	private int errorCount = 0;
	protected boolean paused 	= false;

	private TransferListener progressReporter;


	/**
	 * Uploads a changed file by appending only the bytes the server does not have yet.
	 *
	 * @param resourceID the resource ID
	 * @param upload whether chunks are compressed before they are sent
	 * @param file the file
	 * @param syncURL the sync URL
	 * @param requestID the server's description of its copy
	 * @param syncToken sync token
	 * @return int - 0 if the file has to be sent as usual, 1 if appended, 2 on failure
	 * @throws IOException
	 */
	private int uploadChangedFile(int resourceID, boolean upload, File file, String syncURL,
			BlockSignatureResponse requestID, long syncToken) throws IOException {
		// Appending is tried only for files the append-exception filter accepts. Every other file
		// returns 0 and goes through the normal upload.
		try {
			File f = file;
			File parent = f.getParentFile();
			String str = ClientProfile2.getInstance().getAppendExceptions();
			FileNameFilter filter = new ParamParser().parseParams(str, 1);
			if (!filter.accept(parent, f.getName())) {
				// Not the one to be appended
				return 0;
			}
			
			long lengthOfServerFile 		= file.length();
			long	 commonBytes 				= requestID.getTimestamp();
			// getTimestamp carries the byte count the server already has. A local file that is not
			// longer than that is not appended.
			if (lengthOfServerFile <= commonBytes) {
				return 0; // Client side file is not longer than the server side copy
			}
			// The first commonBytes bytes must hash to the MD5 the server sent. Any difference
			// means the start of the file changed.
			String s = FileEncryptor.md5OfFirstBytes(file, commonBytes);
			if (!s.equals(requestID.getName())) { // Name holds the MD5 of the first bytes
				return 0; // File contents is different, send as usual
			}
			// Example: a 1,500-byte local file with 1,000 common bytes sends 500 bytes read from
			// offset 1,000.
			long goingToSend = lengthOfServerFile - commonBytes;
			// Below maxChunkSize the tail goes in one request, which keeps the int cast for
			// copyStream in range. Larger tails go through chunked protocol 7 starting at
			// commonBytes.
			if (goingToSend < PartialDataChunk.maxChunkSize) {
				FileData data = new FileData(resourceID, syncToken);
				data.setLength(lengthOfServerFile - commonBytes);
				URLConnection aConnection = openConnection(syncURL, 600000);
				OutputStream out = aConnection.getOutputStream();
				// Send only what's missing from the server 
				
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				// Seek to the point server needs
				raf.seek(commonBytes);
				// Header first, then the raw tail bytes.
				data.writeTo(out);
				copyStream(raf, out, (int) (lengthOfServerFile - commonBytes));
				raf.close();
				
				// Now get the response from server.
				InputStream in = aConnection.getInputStream();
				ProtocolMessage msg3;
				boolean success = true;
				if ((msg3 = ProtocolMessage.read(in)).getType() == 1) {
					SyncTokenMessage responseFromServer = (SyncTokenMessage) msg3;
					logMessage(3, responseFromServer.getMessage());
					// Code 3 sets the flag that stops later chunk loops. Only code 2 makes this
					// method return 2.
					if (responseFromServer.getCode() == 3) {
						errorMessage = responseFromServer.getMessage();
						failed = true;
					} else if (responseFromServer.getCode() == 2) {
						ActivityLog.log(40000, this, "Unable to send entire data to the server. " + responseFromServer.getMessage());
						success = false;
					}
				} else if (msg3.getType() == 5) {
					String msg = ((TextMessage) msg3).getText();
					if (msg != null && msg.length() > 0) {
						logMessage(1, msg);
					}
				} else {
					logMessage(4, "Invalid response received from the server.");
				}
				in.close();
				out.close();
				
				if (!success) {
					return 2;
				}
			} else {
				// Send using PDChunk
				int rc = sendChunks(resourceID, upload, file, file, syncURL, syncToken, goingToSend, 7, commonBytes);
				// sendChunks results 2 and 3 map to 2. Results 0 and an abort (1) map to 1.
				return rc != 2 && rc != 3 ? 1 : 2;
			}	
		} catch (ArchiveException ex) {
			// A protocol error falls back to 0 so the caller sends a full copy.
			ActivityLog.log(40000, this, ex.getMessage(), ex);
			return 0; // This will create a new copy
		}
		return 1; // Uploaded successfully
	}

	/**
	 * Copies the ownership of one file to another
	 *
	 * @param fileOld the file whose owner is copied
	 * @param file the file that gets the owner
	 */
	private void restoreOwnership(File fileOld, File file) {
		// Does nothing unless both files exist, or when the system property
		// ignore.file.ownership.during.restore is "true".
		if (fileOld.exists() && file.exists()) {
			if (System.getProperty("ignore.file.ownership.during.restore", "false").equals("true")) {
				return; // The user doesn't want to do this bit
			}
			FileAttributeHandler fileAttributeHandler = BaseHttpClient.createSleepStrategy();
			// Any failure, including Errors, is logged and not rethrown.
			try {
				fileAttributeHandler.transferOwner(file, fileOld);
			} catch (Throwable th2) {
				ActivityLog.log(30000, this, "Unable to update ownership of " + file + ". Error - " + th2.getMessage());
			}
		}
	}

	@Override
	public final void sendFileCount(BackupJob profile2, int selectedFileCount) {
		// Essentially POST the number of files selected
		errorCount = selectedFileCount;
		// Phase 4 is reported before phase 5 is set. This method never reports phase 5.
		phase = 4;
		reportProgress();
		phase = 5;
		try {
			URLConnection aConnection = openConnection(profile2.getSyncUrl(), 60000);
			OutputStream out = aConnection.getOutputStream();

			// The second constructor argument is 0 here, where the other messages pass the sync
			// token.
			FileCountMessage msg1 = new FileCountMessage(profile2.getResourceId(), 0L);
			msg1.setFileCount(selectedFileCount);
			msg1.setJobInfo(profile2.getJobInfo());
			msg1.writeTo(out);

			InputStream in = aConnection.getInputStream();
			ProtocolMessage msg2;
			try {
				if ((msg2 = ProtocolMessage.read(in)).getType() == 1) {
					SyncTokenMessage responseFromServer = (SyncTokenMessage) msg2;
					logMessage(3, responseFromServer.getMessage());
					if (responseFromServer.getCode() == 3) {
						errorMessage = responseFromServer.getMessage();
						failed = true;
					}
				} else if (msg2.getType() == 5) {
					String msg = ((TextMessage) msg2).getText();
					if (msg != null && msg.length() > 0) {
						logMessage(0, msg);
					}
				} else {
					logMessage(4, "Invalid response received from the server.");
				}
			} catch (ArchiveException ex) {
				// Protocol errors are logged and the streams are still closed.
				ActivityLog.log(40000, this, ex.getMessage(), ex);
			}
			out.close();
			in.close();
		} catch (IOException ex) {
			// Failures are only logged, never thrown to the caller.
			ActivityLog.log(40000, this, "Unable to send total file count to the server. " + ex.getMessage());
		}
	}

	@Override
	public final void logMessage(String notificationMessage) {
		// Forwarded at level 1 only while paused is true, otherwise dropped.
		if (paused) {
			logMessage(1, notificationMessage);
		}
	}

	// Returns 0 on success, 1 when aborted, 2 when a chunk failed after all retries, 3 when the transfer has to stop.
	private int sendChunks(int resourceID, boolean upload, File file, File sourceFile,
			String syncURL, long syncToken, long allBytesThatGoToServer, int protocol, long startFrom) throws IOException {
		// Bytes are read from sourceFile; file is used only for its name in messages.
		PartialDataChunk pdChunk = new PartialDataChunk(resourceID, syncToken);
		// Total number of chunks that need to be sent up to the server.
		int maximumChunks = PartialDataChunk.chunkCount(allBytesThatGoToServer);
		int rc = 0;
	
		RandomAccessFile raf = new RandomAccessFile(sourceFile, "r");
		if (startFrom > 0) {
			// Seek to the point server asked to read
			raf.seek(startFrom);
		}
		// Flag for data compression during PDC transport
		boolean dataCompression = upload;

		logMessage(1, Messages.getInstance().getFormatted("STS_TRANSFERRING", file.getName() + "."));

		long currentbytes = 0;
		int attempt = 0;
		// Abort is checked before each chunk. A server code 3 seen on an earlier chunk ends the
		// loop with 3.
		for (int ii = 0; ii < maximumChunks; ii++) {
			if (isAborted()) {
				return 1;
			}
			if (failed) {
				rc = 3;
				break;
			}

			if (ActivityLog.isDebugFlagSet("SleepFor01Seconds")) {
				GlobalUtils.sleepQuietly(30000);
			}
			if (ActivityLog.isDebugFlagSet("SleepFor05Seconds")) {
				GlobalUtils.sleepQuietly(30000);
			}
			if (ActivityLog.isDebugFlagSet("SleepFor10Seconds")) {
				GlobalUtils.sleepQuietly(10000);
			}
			if (ActivityLog.isDebugFlagSet("SleepFor30Seconds")) {
				GlobalUtils.sleepQuietly(30000);
			}
			if (ActivityLog.isDebugFlagSet("SleepFor60Seconds")) {
				GlobalUtils.sleepQuietly(30000);
			}
			
			// Saved so a retried chunk is read again from the same offset.
			long currentFilePointer = raf.getFilePointer();
			long currentBytesBackup = currentbytes;

			ActivityLog.log(10000, "SyncrifyClientBase", "Processing chunk number " + ii);
			URLConnection aConnection = openConnection(syncURL, 600000);
			OutputStream out = aConnection.getOutputStream();
			// Every chunk is maxChunkSize except the last, which takes the remainder. With a total
			// of 2 × maxChunkSize + 5 bytes the chunks are full, full, 5.
			int chunkSize = ii == maximumChunks - 1 ? (int) (allBytesThatGoToServer - currentbytes) : PartialDataChunk.maxChunkSize;
			pdChunk.setSyncToken(syncToken);
			pdChunk.setProtocol(protocol);
			pdChunk.setChunkNumber(ii + 1); // Chunk numbers are 1 base
			pdChunk.setChunkSize(chunkSize);
			pdChunk.setTotalChunks(maximumChunks);

			// The chunk is zipped into a temp file first because its compressed size has to be set
			// before the header is written.
			if (dataCompression) {
				File zf3 = TempFileManager.getInstance().newTempFile("syncr");
				FileOutputStream fileout = new FileOutputStream(zf3);
				ZipOutputStream zos = new ZipOutputStream(fileout);
				ZipEntry entry = new ZipEntry("PDChunk.dat");
				entry.setSize(chunkSize);
				zos.putNextEntry(entry);
				long bytesSent = copyStream(raf, zos, chunkSize);
				currentbytes += bytesSent; // Set the size for the next iteration
				zos.closeEntry();
				zos.close();
				fileout.close();
				pdChunk.setCompressedSize((int) zf3.length());
				pdChunk.writeTo(out);

				ActivityLog.log(10000, "SyncrifyClientBase", "About to send " + zf3.length() + " bytes to the server.");
				GlobalUtils.writeFileToStream(zf3, out);

				// If compression saved less than 10%, we won't compress any more.
				if (zf3.length() > (chunkSize * 90 / 100)) {
					ActivityLog.log(10000, "SyncrifyClientBase", "No significant size reduction was achieved when data is compressed. " +
							"Won't compress the data any more. Actual size: " + chunkSize + ", compressed size: " + zf3.length());
					dataCompression = false; // From next chunk, no data compression
				}
				zf3.delete();
			} else { // No Data compression
				pdChunk.setCompressedSize(0);
				pdChunk.writeTo(out);
				// Copy from raf to out
				ActivityLog.log(10000, "SyncrifyClientBase", "About to send " + chunkSize + " bytes to the server.");
				long bytesSent = copyStream(raf, out, chunkSize);
				currentbytes += bytesSent;
			}
			if (ii == maximumChunks - 1) {
				// This is the last chunk that was sent to the server
				logMessage(1, Messages.getInstance().getString("STS_MERGING_ON_SERVER"));
			}
		
			// Now get response from server
			InputStream in = aConnection.getInputStream();
			ProtocolMessage msg3;
			int state = 3;
			ActivityLog.log(10000, "SyncrifyClientBase", chunkSize + " bytes sent succesfully. Reading response...");

			try {
				// Status 6 means the server is still working. The message returned by the poll
				// then goes through the normal handling below.
				if ((msg3 = ProtocolMessage.read(in)).getType() == 16) {
					if (((StatusResponse) msg3).getStatus() == 6) {
						state = 4;
						// Wait for response from server
						msg3 = waitForServerResponse(syncURL, resourceID);
					} else {
						ActivityLog.log(30000, this, "Expected protocol should be " +
								"DELTA_FROM_CLIENT_TO_SERVER.");
					}
				}
				if (msg3.getType() == 1) {
					SyncTokenMessage responseFromServer = (SyncTokenMessage) msg3;
					if (responseFromServer.getMessage() != null) {
						// PleaseRetry resends the same chunk. ii-- cancels the loop increment, and
						// the file pointer and byte count are rewound to their values from before
						// this chunk. The attempt counter is shared by all chunks of the file, so
						// at most 5 retries happen per call.
						if (responseFromServer.getMessage().startsWith("PleaseRetry")) {
							// Retry for a number of times
							if (attempt < 5) {
								sleepBeforeRetry();
								ii--; // Going to retry this
								attempt++;
								in.close();
								out.close();
								// Seek file to the respective points in streams
								raf.seek(currentFilePointer);
								currentbytes = currentBytesBackup;
								ActivityLog.log(20000, this, "Unable to send entire chunk, will retry. File name: " + file.getName() + ", attempt #: " + attempt);
								continue;
							} else {
								rc = 2; // Skip this one and move on
								ActivityLog.log(40000, this, "5 unsuccessful attempts were made to sending chunk for " + file.getName() + ". Giving up.");
							}
						}
					}
					logMessage(3, responseFromServer.getMessage());
					if (responseFromServer.getCode() == 3) {
						errorMessage = responseFromServer.getMessage();
						failed = true;
					} else if (responseFromServer.getCode() == 2 && rc == 0) {
						rc = 3;
						break;
					}
				} else if (msg3.getType() == 5) {
					String msg = ((TextMessage) msg3).getText();
					if (msg != null && msg.length() > 0) {
						logMessage(0, msg);
						ActivityLog.log(10000, "SyncrifyClientBase", "Response from server: " + msg);
					}
				} else {
					logMessage(4, "Invalid response received from the server.");
				}
			} catch (ArchiveException ex) {
				ActivityLog.log(40000, this, ex.getMessage(), ex);
			} catch (IOException iox) {
				// Network errors are rethrown after logging. State 4 in the log means the failure
				// came while polling.
				ActivityLog.log(40000, this, "Unable to send a file in multiple attempts due to a network problem. State = " + state + ", retry attempt number: " + attempt + ", syncToken: " + syncToken);
				throw iox;
			}
			in.close();
			out.close();
			// Example: after chunk 3 of 4, (3 × 100) / 4 = 75 percent.
			int percentComplete = (int) (((ii + 1) * 100) / maximumChunks);
			logMessage(1, Messages.getInstance().getFormatted("STS_TRANSFERRING_WITH_PERCENT", file.getName(), percentComplete));
		}
		raf.close();
		return rc;
	}

	/**
	 * Returns 2 only when the server still asks to retry after 5 retries, otherwise 0.
	 */
	private int sendInitialCopy(int resourceID, File file, String syncURL, long syncToken, long fileSize, int retryAttempt) throws IOException {

		int rc = 0;

		// Send the request to the server.
		URLConnection aConnection = openConnection(syncURL, 600000);
		OutputStream out = aConnection.getOutputStream();

		logMessage(0, "Sending initial copy to the server.");
		InitialCopyMessage msg3 = new InitialCopyMessage(resourceID, syncToken);
		msg3.setFileSize(fileSize);
		// Write file contents onto the stream
		msg3.setFile(file);
		msg3.writeTo(out);

		// Get response from the server
		InputStream in = aConnection.getInputStream();
		ProtocolMessage msg2;
		try {
			if ((msg2 = ProtocolMessage.read(in)).getType() == 1) {
				SyncTokenMessage responseFromServer = (SyncTokenMessage) msg2;
				// On PleaseRetry both streams are closed before sleeping, then the whole file is
				// sent again by recursion. retryAttempt 0 to 4 allows up to 6 sends.
				if (responseFromServer.getMessage().startsWith("PleaseRetry") && retryAttempt < 5) {
					out.close();
					in.close();
					// Make sure we sleep for some time before we retry
					sleepBeforeRetry();
					ActivityLog.log(20000, this, "Unable to upload " + file.getName() + ", will retry. Attempt number: " + (retryAttempt + 1));
					rc = sendInitialCopy(resourceID, file, syncURL, syncToken, fileSize, retryAttempt + 1);
				} else {
					if (retryAttempt >= 5) {
						rc = 2; // Skip this one and move on
					}
					logMessage(3, responseFromServer.getMessage());
					if (responseFromServer.getCode() == 3) {
						errorMessage = responseFromServer.getMessage();
						failed = true;
					}
				}
			} else if (msg2.getType() == 5) {
				String msg = ((TextMessage) msg2).getText();
				if (msg != null && msg.length() > 0) {
					logMessage(1, msg);
				}
			} else {
				logMessage(4, "Invalid response received from the server.");
			}
		} catch (ArchiveException ex) {
			ActivityLog.log(40000, this, ex.getMessage(), ex);
		}
		out.close();
		in.close();

		return rc;
	}

	/**
	 * Only server version 6 is accepted. A null reply, a non-numeric reply, another number or a
	 * connection error each set errorMessage, report phase 0 and return false.
	 */
	private boolean checkServerVersion(String currentServer) {
		String postDest = currentServer + "/app?operation=version";

		try {
			String version = new SyncrifyHttpClient().fetchString(postDest);
			if (version != null) {
				int versionInTheServer = -1;
				// trim removes surrounding whitespace such as a trailing newline before parsing.
				if ((versionInTheServer = Integer.parseInt(version.trim())) != 6) {
					errorMessage = Messages.getInstance().getString("ERROR_VERSION_MISMATCH");
					phase = 0;
					reportProgress();
					ActivityLog.log(40000, this, "The version of your Syncrify client does not match with the one on the server. Please download the latest client.");
					return false;
				}
			} else {
				errorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
				phase = 0;
				reportProgress();
				ActivityLog.log(40000, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
				return false;
			}
		} catch (IOException iox) {
			errorMessage = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", iox.getMessage());
			phase = 0;
			reportProgress();
			ActivityLog.log(40000, this, "Unable to connect to the server. " + iox.getMessage());
			return false;
		} catch (NumberFormatException nfx) {
			errorMessage = Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			phase = 0;
			reportProgress();
			ActivityLog.log(40000, this, "Remote server sent an unexpected response. Make sure you are connecting to a Syncrify server.");
			return false;
		}
		return true;
	}

	/*
	 * Msg passed as argument is the server's first ack. It is returned as is if
	 * the wait is interrupted. We wait for 5 hours before failing.
	 */
	private ProtocolMessage waitForResponse(int resourceID, String syncURL, ProtocolMessage msg2, long syncToken) throws ArchiveException, IOException {

		// Polls every 5 seconds with a StatusResponse of code 2 until the reply is not type 16.
		// Network errors are rethrown.
		URLConnection aConnection;
		long beginTime = System.currentTimeMillis();
		String[] splash = new String[] {"|", "/", "--", "\\"};
		int index = 0;
		int hits = 0;
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				// An interrupt ends the wait and returns the last message received, or msg2 as
				// passed if no poll finished.
				break;
			}
			// The index is advanced before use, so the first frame shown is "/".
			if (++index >= 4) {
				index = 0;
			}
			long atttemptStart = System.currentTimeMillis();
			try {
				hits++;
				atttemptStart = System.currentTimeMillis();
				aConnection = openConnection(syncURL, 600000);
				OutputStream out = aConnection.getOutputStream();

				StatusResponse sRequest = new StatusResponse(resourceID, syncToken);
				sRequest.setCode(2);
				sRequest.writeTo(out);

				InputStream in = aConnection.getInputStream();
				// Receive the response from the server.
				msg2 = ProtocolMessage.read(in);
				out.close();
				in.close();
			} catch (IOException iox) {
				ActivityLog.log(40000, this, "Network error occurred after waiting " +
						(System.currentTimeMillis() - atttemptStart) + 
						" ms. for a response. LoopCount: " + hits + ". " +
						"Error: " + iox.getMessage());
				throw iox;
			}
			if (msg2.getType() != 16) {
				ActivityLog.log(10000, "SyncrifyClientBase", "Breaking async loop");
				break;
			}
			if (progressReporter != null) {
				String msg = Messages.getInstance().getString("STS_WAITING_FOR_RESPONSE");
				progressReporter.showError(msg + " " + splash[index]);
				AppContext.getInstance().setStatus(((StatusResponse) msg2).getStatusText() + " - " + splash[index]);
			}
			// 5 hours is 18,000,000 ms, counted from the start of the wait.
			if (System.currentTimeMillis() > (beginTime + (1000 * 60 * 60 * 5))) { // Wait for 5 hours
				throw new ArchiveException("Waited for server response for 2 hours. Timing out.");
			}
		}
		return msg2;
	}

	/**
	 * Adds st=status to the caller's map, so the map is changed. rowOfValues must hold "fn" as
	 * Base64 of the UTF-8 file name for the log line.
	 */
	private boolean waitForSplitting(String postDestination, Map rowOfValues) throws IOException {
		// Add st=status command to the map
		rowOfValues.put("st", "status");
		int ix = 0;
		// At most 1000 polls. With the 10-second sleep after each 006 reply that is about 2.8
		// hours before returning false.
		while (ix < 1000) {

			String response = new SyncrifyHttpClient().postFormAsString(postDestination, rowOfValues);
			if (response == null) {
				throw new IOException("Unable to connect to server when trying to receive file splitting status.");
			} else if (response.startsWith("004") || response.startsWith("005")) {
				ActivityLog.log(40000, this, "Inside file splitter. Server returned an error. " + response.trim());
				return false;
			} else if (response.startsWith("006")) {
				// A reply such as "006 100" becomes "100" once the first four characters are
				// removed, meaning splitting is done. Replies with other prefixes are polled again
				// without sleeping.
				String str = response.trim();
				str = str.substring(4);
				if (str.equals("100")) {
					ActivityLog.log(10000, "SyncrifyClientBase", "Server spliting is over.");
					return true; // Server finished splitting the files
				}
				ActivityLog.log(10000, "SyncrifyClientBase", "Waiting for server to complete splitting " + new String(Base64.decode((((String) rowOfValues.get("fn")).toCharArray())), "UTF-8"));
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
				}
			}
			ix++;
		}
		return false;
	}

	/**
	 * size is an int, so one call copies at most Integer.MAX_VALUE bytes.
	 */
	private static long copyStream(RandomAccessFile is, OutputStream os, int size) throws IOException {
		return ProtocolMessage.copy(is, os, size);
	}

}
