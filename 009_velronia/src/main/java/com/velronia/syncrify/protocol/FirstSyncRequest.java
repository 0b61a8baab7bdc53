package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumUtils;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.EmailAlerter;
import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.Md5Cache;
import com.velronia.syncrify.cache.NotificationState;
import com.velronia.syncrify.contract.SyncManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;

/**
 * Server-side handler for the first request of a file sync. It authorizes the request, resolves
 * the target file, then answers with a SyncResponse: code 2 asks for the whole file, code 1
 * means the file is unchanged, code 3 means delta sync with checksum blocks following.
 */
public final class FirstSyncRequest extends SyncRequest {

	private String 	threadName;

	public FirstSyncRequest(int jobNumber, long syncToken) {
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}

	/**
	 * Calculates the MD5 signature of the local file and compares it against
	 * the file's MD5 received from the client.
	 * @param localFile Local file to be analyzed 
	 * @param job A job being executed
	 * @param response Response
	 */
	private void checkFileSignature(File localFile, JobDataHolder job, SyncResponse response) {

		if (job != null) {
			job.setLastStatus("Calculating MD5 signature for: " + localFile.getName());
		}

		// Get the MD5 signature, if failed, it will be null. 
		String md5 = new Md5Cache().getMd5(localFile);

		JobRegistry.getInstance().touchJob(jobNumber);
		
		// Does the MD5 signature differ from the one provided by the client?
		if (md5 != null && md5.equals(md5Signature) == false) {

			// Code 3 means the contents differ, so sendSignatureBlocks will follow this response
			// with checksum blocks.
			response.setResultCode(3);

			// The file counter is bumped only when path is null or empty.
			if ((path == null || path.length() == 0) && job != null) {
				job.incrementTotalFiles();
			}

		} else {

			// The MD5 signatures are the same or the MD5 could not be figured out.
			response.setResultCode(md5 == null ? 2 : 1);	

			// A null MD5 yields code 2, so the client sends the entire file since nothing
			// could be compared.
			if (md5 == null) {
				LoggingFW.log(LoggingFW.WARN, this, "Could not figure out the MD5 signature for " + localFile);
			} else {
				if (LoggingFW.isDebugEnabled("FirstSyncRequestFromClient") == true) {
					LoggingFW.log(LoggingFW.DEBUG, "FirstSyncRequestFromClient", "Updating last modified date of " + localFile.getAbsolutePath() + " from " + GenericUtils.formatDateTime(localFile.lastModified()) + ", to " + GenericUtils.formatDateTime(lastModified));
				}
				// The contents match, so only the timestamp is aligned, using the same adjustment
				// as the FileSyncState timestamp in process().
				localFile.setLastModified(adjustByTimeZoneOffset(lastModified, 1));
			}
		}


		// At this point, we know how large the file is
		response.setLength(localFile.length());

		// Set the MD5
		response.setMessage(md5 == null ? "" : md5);
	}

	@Override
	protected final String getExtraInfo() {
		// From notification state 2 upward the current server thread's name is used instead of the
		// name the client supplied.
		if (NotificationState.getInstance().getState() >= 2) {
			return Thread.currentThread().getName();
		} 
		if (threadName == null) {
			return "";
		} 
		return threadName;
	}

	@Override
	public final int getOperationCode() {
		return 2;
	}

	/**
	 * Do nothing.  The FirstSyncRequest does not need to send information back to the client.
	 * The SyncResponse does that.
	 */
	@Override
	public final void writeStatus(OutputStream out, int status, String message) {
		// Do nothing
	}

	/**
	 * Upon receipt of a request from client, this method sends the checksum signatures back
	 * to the client, but before that, it sends the MD5 signature.
	 * 
	 * @throws IOException 
	 */
	@Override
	public final void process(HttpServletRequest request, InputStream in, OutputStream out) throws IOException 
	{

		// This only logs. Execution continues, so a null stream fails later at its first use.
		if ((request == null) || (in == null) || (out == null)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Either request, input or output is null.");
		}

		SyncManager	syncManager = RegexUtil.createSyncManager();
		
		
		// Is upload/download operation OK to proceed?
		StringBuffer buffer = new StringBuffer();
		// Authorization runs before any file lookup. The buffer collects the rejection text sent
		// back to the client.
		if (syncManager.isAcceptable(userId, password, profileName, path, fileName, buffer) == false) {
			ErrorResponse eResponse = new ErrorResponse(jobNumber, syncToken);
			eResponse.setCodeAndMessage(3, buffer.toString());
			eResponse.send(out);
			return;
		}

		File targetFile = syncManager.getAbsoluteFile(userId, profileName, path, fileName);

		if (targetFile == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Sync Manager returned a null for the target file. " +			
					"User ID: " + userId + ", profileName = " + profileName + ", path = " + path + ", fileName = " + fileName
					);
			ErrorResponse eResponse = new ErrorResponse(jobNumber, syncToken);
			eResponse.setCodeAndMessage(3, "Internal server error occurred. Check the logs on the server for more details.");
			eResponse.send(out);
			return;
		}

		// Check if we have read/write access to the file. It's possible to read from a file but not write to it. 
		if (targetFile.exists() == true && (targetFile.canRead() == false || targetFile.canWrite() == false)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read/write " + path + "/" + fileName + " - UserID: " + userId + ", profileName: " + profileName + ". Ensure the file is not set to read-only." );
			ErrorResponse eResponse = new ErrorResponse(jobNumber, syncToken);
			eResponse.setCodeAndMessage(2, "Internal server error occurred. Check the logs on the server for more details.");
			eResponse.send(out);
			return;
		}

		JobDataHolder jobDataHolder  = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
		if (jobDataHolder != null) {
			jobDataHolder.setLastStatus("Synchronizing " + targetFile.getAbsolutePath());
		}
		
		// Check disk space
		try {
			checkDiskSpace(targetFile, true);
		} catch (VelroniaException e) {
			// Unlike the other error responses, this one carries job number 0 and sync token 0.
			ErrorResponse eResponse = new ErrorResponse(0, 0);  // Use 0 for the jobNumber and syncToken. 
			eResponse.setCodeAndMessage(3, e.getMessage());
			eResponse.send(out);
			// Error code 2 from the disk check triggers a quota alert email to the user.
			if (e.getErrorCode() == 2) {
				EmailAlerter.getInstance().sendQuotaWarning(userId);
			}
			LoggingFW.log(LoggingFW.ERROR, "FirstSyncRequestFromClient", "Error occurred while checking disk space. " + e.getMessage());
			return;
		}

		LoggingFW.log(LoggingFW.DEBUG, "FirstSyncRequestFromClient", "Client's thread name: " + getFieldOrDefault(0, "T0"));


		// This response will hold the file size, MD5 signature and checksum blocks.
		SyncResponse signatureResponse = new SyncResponse(jobNumber, syncToken);

		// Store the target file and the adjusted lastModified date received from the client.
		FileSyncState fileSyncState = new FileSyncState(jobNumber);
		// Registered before any response is sent, so later requests for this job can find the
		// target file and expected timestamp.
		fileSyncState.setFile(targetFile);
		fileSyncState.setTimestamp(adjustByTimeZoneOffset(lastModified, 1));
		JobRegistry.getInstance().addActiveFile(jobNumber, getFieldOrDefault(0, "T0"), syncToken, fileSyncState);

		// jobDataHolder may be null here; a null job takes the normal signature path.
		// Transfer mode 2 forces a full upload even if a copy already exists.
		if (targetFile.exists() == false || (jobDataHolder != null && jobDataHolder.getTransferMode() == 2)) { 
			signatureResponse.setResultCode(2);
			if (targetFile.exists() == true) {
				if (jobDataHolder != null && jobDataHolder.getTransferMode() == 2) {
					// The old copy is deleted before the client resends it. A failed delete is
					// only logged.
					if (targetFile.delete() == false) {
						LoggingFW.log(LoggingFW.WARN, this, "Unable to delete " + targetFile.getAbsolutePath() + ". Client wanted to send the entire file.");
					}
				}
			}
			// Let the client upload the entire file.
			sendSignatureBlocks(out, targetFile, jobDataHolder, signatureResponse, null);
			return;
		} 
		

		// For large files, calculate check sum blocks asynchronously.
		int maxFileSize = AppConfig.getInstance().getIntValue("maxFSForDeltaAsyncInMB", 250); // Default: 250 MB
		// The async path is taken only when the client build exceeds 600 and the file exceeds the
		// configured size. For example, the default of 250 gives 250*1024*1024 = 262,144,000
		// bytes. The long literals keep the multiplication from overflowing int.
		if (jobDataHolder != null && jobDataHolder.getClientBuild() > 600 && targetFile.length() > maxFileSize *1024L*1024L ) {
			AsyncPollingResponse response = new AsyncPollingResponse(jobNumber, syncToken);
			response.resetDone(false);
			response.setProtocol(2);
			response.setFileName("Calculating MD5 signature and checksum blocks for  " + targetFile.getName() + " asynchronously.");
			// Merged=true marks the checksum work as in progress. calculateChecksums clears it
			// when it finishes.
			fileSyncState.setMerged(true);
			LoggingFW.log(LoggingFW.DEBUG, "FirstSyncRequestFromClient", "Response sent to client. Will now calculate MD5 and checksum asynchronously.");
			// Do this asynchronously
			ChecksumTask task = new ChecksumTask(this, targetFile, jobDataHolder, signatureResponse, fileSyncState);
			new Thread(task).start();					
			LoggingFW.log(LoggingFW.DEBUG, "FirstSyncRequestFromClient", "Handling MD5 and checksum asynchronously.");
			
			// The worker thread gets a one-second head start before the polling response goes out.
			GenericUtils.sleep(1000);
			response.send(out);			
			out.flush();

			return;
		}
			   
		try {
			/*
			 * checkFileSignature() function calculates the MD5 signature. If it turns out that
			 * the MD5 does not match what the client has, then the file is check summed.
			 */
			checkFileSignature(targetFile, jobDataHolder, signatureResponse);

			sendSignatureBlocks(out, targetFile, jobDataHolder, signatureResponse, fileSyncState);
			
		} catch (IOException e1) {
			// A SocketException cause is logged as a network error and anything else as an I/O
			// error. The exception is rethrown in every case.
			if (e1.getCause() != null) {
				if (e1.getCause() instanceof SocketException) {
					LoggingFW.log(LoggingFW.ERROR, this, "Network error - unable to send signature blocks to client. JobNumber: " + jobNumber + ", File: " + targetFile.getAbsolutePath() + ". Error: " + e1.getCause().getMessage());
				} else {
					LoggingFW.log(LoggingFW.ERROR, this, "I/O error - unable to send signature blocks to client. JobNumber: " + jobNumber + ", File: " + targetFile.getAbsolutePath() + ". Error: " + e1.getMessage());
				}
			} else {
				LoggingFW.log(LoggingFW.ERROR, this, "I/O error - unable to send signature blocks to client. JobNumber: " + jobNumber + ", File: " + targetFile.getAbsolutePath() + ". Error: " + e1.getMessage());
			}
			throw e1;
		}
		
	}

	/**
	 * The name combines job number and sync token, so concurrent jobs get distinct files. It is
	 * recreated on each call.
	 */
	public final File createChecksumTempFile() {
		TempFileManager io = TempFileManager.getInstance();
		return io.createTmpFileNamed("checkSum_" + jobNumber + "_" + syncToken + ".tmp", true);
	}

	/**
	 * Read payload for the first sync request
	 */
	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {

		// Field read order must match writePayload exactly, and each string is capped at 1,048,576
		// characters.
		userId = readString(in, 1048576);
		password = readString(in, 1048576);
		fileName = readString(in, 1048576);
		
		path = readString(in, 1048576);
		profileName = readString(in, 1048576);
		lastModified = readLong(in); 
		fileSize = readLong(in);
		
		md5Signature = readString(in, 1048576);

		// Separator character used by the client for this job.
		String separatorCharacter = JobRegistry.getInstance().getClientPathSeparator(jobNumber);

		// Convert the file separators from Unix to Windows or vice versa
		if (GenericUtils.FILE_SEPARATOR.equals(separatorCharacter) == false) {
			// Only fileName is converted to the server separator. path is left as the client sent
			// it.
			fileName = convertPathSeparators(fileName, 1);
		}

		// Log an invalid file date.
		if (lastModified < 0) {
			LoggingFW.log(LoggingFW.WARN, this, "Invalid file date: " + lastModified + ", file size: " + fileSize + ", path: " + path + ", fileName: " + fileName );
		} 

		if (md5Signature == null) {
			// This placeholder can never equal a computed MD5, so a null signature always leads to
			// a delta sync when the local MD5 is known.
			md5Signature = "0000000000000000000";
			LoggingFW.log(LoggingFW.WARN, this, "MD5 signature was null. File date: " + lastModified + ", file size: " + fileSize + ", path: " + path + ", fileName: " + fileName );
		} 

		// Runs last, so the job's existence is checked only after the full payload has been
		// consumed from the stream.
		super.checkJobExists();
	}

	/**
	 * Stores the thread name.
	 */
	@Override
	protected final void setPayload(String string) {
		threadName = string;
	}

	/**
	 * The following function sends the signature blocks to the client.
	 * 
	 * @param out
	 * @param localFile
	 * @param job
	 * @param response
	 * @param fileSyncState
	 * @throws IOException 
	 */
	final void sendSignatureBlocks(OutputStream out, File localFile, JobDataHolder job, SyncResponse response, FileSyncState fileSyncState) throws IOException {
		
		// If there is no need to send checksum file...
		if ((response.getResultCode() == 1 ||
				response.getResultCode() == 0) && 
			fileSyncState != null) {
			fileSyncState.setDone(true);
		}

		ChecksumUtils checksumUtils = new ChecksumUtils();
		
		int blockSize = 0;

		if (job == null) {
			LoggingFW.log(LoggingFW.DEBUG, this, "The job is null.");
		}

		if (job != null) {
			job.setLastStatus("Calculating server blocks for: " + localFile.getName());
		}
		
		if (response.getResultCode() == 3) {
			// Calculate the block size and let the client know how large it is
			blockSize = ChecksumUtils.computeBlockSize(fileSize, localFile.length());
			response.setFlags(blockSize); 
		} 


		// Send the MD5 signature and other stuff
		response.send(out);		
		
		if (job != null) {
			job.setLastStatus("Sending checksum signatures to client for: " + localFile.getName());
		}
		
		// Only when synchronizing, send the checksum blocks.
		if (response.getResultCode() == 3) { 
			
			// At code 3 fileSyncState must be non-null. process() passes null only on the code 2
			// path.
			fileSyncState.setName(md5Signature);
			fileSyncState.setBlockCount(blockSize);

			// Send the checksum blocks
			fileSyncState.setBlocks(checksumUtils.writeChecksums(out, localFile, blockSize));
		}

		if (job != null) {
			job.setLastStatus("Signature blocks sent to client for " + localFile.getAbsolutePath());
		}
		
	}

	@Override
	public final void writePayload(OutputStream outputStream) throws IOException {
		
		// Null fields are swapped for "invalid" so that writeString always gets a value and the
		// field order stays intact.
		if (userId == null) {
			LoggingFW.log(LoggingFW.WARN, this, "User ID is null. Replaced by: invalid.");
			userId = "invalid";
		}
		if (password == null) {
			LoggingFW.log(LoggingFW.WARN, this, "password is null. Replaced by: invalid.");
			password = "invalid";
		}
		if (fileName == null) {
			LoggingFW.log(LoggingFW.WARN, this, "fileName is null. Replaced by: invalid.");
			fileName = "invalid";
		}

		if (path == null) {
			LoggingFW.log(LoggingFW.WARN, this, "path is null. Replaced by: invalid.");
			path = "invalid";
		}

		if (profileName == null) {
			LoggingFW.log(LoggingFW.WARN, this, "profileName is null. Replaced by: invalid.");
			profileName = "invalid";
		}
		if (md5Signature == null) {
			LoggingFW.log(LoggingFW.WARN, this, "md5Signature is null. Replaced by: invalid.");
			md5Signature = "invalid";
		}

		writeString(outputStream, userId);
		writeString(outputStream, password);
		writeString(outputStream, fileName);
		
		writeString(outputStream, path);
		writeString(outputStream, profileName);
		writeLong(outputStream, lastModified);
		writeLong(outputStream, fileSize);
		
		writeString(outputStream, md5Signature);
		
		// Log an invalid file date.
		if (lastModified < 0) {
			LoggingFW.log(LoggingFW.WARN, this, "Invalid file date: " + lastModified + ", file size: " + fileSize + ", path: " + path + ", fileName: " + fileName );
		} 

	}

	/**
	 * Calculates the MD5 signature and the checksum blocks of the local file into a temp file.
	 */
	static void calculateChecksums(FirstSyncRequest request, File localFile, JobDataHolder job, SyncResponse response, FileSyncState fileSyncState) {
		File tempFile = null;
		try {
			tempFile = request.createChecksumTempFile();
			FileOutputStream outputStream = new FileOutputStream(tempFile);
			BufferedOutputStream bos = new BufferedOutputStream(outputStream);

			
			LoggingFW.log(LoggingFW.DEBUG, "FirstSyncRequestFromClient", "Calculating checksum blocks for " + localFile + " in " + tempFile.getAbsolutePath());
			
			// Calculate Md5 signature of the local file. Then, calculate the checksum blocks.
			request.checkFileSignature(localFile, job, response);
			request.sendSignatureBlocks(bos, localFile, job, response, fileSyncState);
			
			bos.close();
			
			LoggingFW.log(LoggingFW.DEBUG, "FirstSyncRequestFromClient", "Done calculating MD5 signature and checksum blocks. The response size is: " + GenericUtils.formatNumber(tempFile.length() ));
			
		} catch (IOException e) {
			// On failure the partial temp file is removed, but the half-filled response object is
			// kept.
			if (tempFile != null) {
				tempFile.delete();
			}
			LoggingFW.log(LoggingFW.ERROR, request, "Unable to compute MD5 checksum blocks for " + localFile + ". Removing the temp file." + e.getMessage());
		}

		LoggingFW.log(LoggingFW.DEBUG, "FirstSyncRequestFromClient", "Done calculating MD5 and checksum blocks for " + localFile.getAbsolutePath());
		// Cleared on both success and failure, so the merged flag never stays set once the worker
		// ends.
		fileSyncState.setMerged(false);
		
	}
}
