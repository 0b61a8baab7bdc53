package com.velronia.syncrify.firstsync;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FormatUtil;
import app.crypt.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.ArtifactRecord;
import com.velronia.syncrify.cache.EmailAlerter;
import com.velronia.syncrify.core.Md5Calculator;
import com.velronia.syncrify.cache.SyncMode;
import com.velronia.syncrify.cache.TransferChunk;
import com.velronia.syncrify.cache.TransferJob;
import com.velronia.syncrify.cache.TransferRegistry;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * This class implements part of the synchronization protocol between sync
 * clients and servers. It is responsible for taking a SignatureRequest object
 * as input stream and sending the appropriate SignatureResponse object
 * (depending on what's happening on the server) to client over the output stream.
 * <P>
 * In a nutshell, if the file exists on the server, we need to send it blocks
 * for the rsync algorithm.
 */

public final class SignatureRequestHandler extends SyncRequestHandler {

	private String threadName;

	public SignatureRequestHandler(final int jobNumber, final long threadId) {
		
		this.jobNumber = jobNumber;
		this.threadId = threadId;
	}

	/**
	 * Compute signature of the file
	 * 
	 * @param file   File for which the signature is being computed
	 * @param job    the transfer job
	 * @param (out) rspSig Response (MD5 part will be populated)
	 */
	void computeSignature(final File file, final TransferJob job, final SignatureResponse rspSig) {

		job.setStatusMessage("Calculating MD5 signature for: " + file.getName());

		String md5 = new Md5Calculator().calculate(file); // MD5 calculation happens here
		TransferRegistry.getInstance().keepAlive(jobNumber); // mark the job as still active

		// Is the signature on the server different from the client?
		// If reported signatures are not the same, send the blocks over
		if (md5 != null && !md5.equals(md5Signature)) {

			rspSig.setStatus(3); // signatures differ
			
			// An empty or null path means the file sits at the profile root, so the job records
			// that the root file changed.
			if (path == null || path.length() == 0) {
				job.markRootFileChanged();
			}
		} else {
			// If reported signatures are the same, we're done; just set the status and file size.
			// Without a server MD5 nothing was compared, so the client sends the entire file.
			rspSig.setStatus(md5 == null ? 2 : 1); // does not exist : signatures match

			if (md5 == null) {
				LoggingFW.log(30000, this, "Could not figure out the MD5 signature for " +file);
			} else {
				if (LoggingFW.isDebugEnabled("FirstSyncRequestFromClient")) {
					LoggingFW.log(10000, "FirstSyncRequestFromClient",
							"Updating last modified date of " + file.getAbsolutePath() + " from "
									+ FormatUtil.formatDate(file.lastModified()) + ", to "
									+ com.velronia.commons.util.FormatUtil.formatDate(fileDate));
				}

				// replacing the file's last modified timestamp by the one reported by client
				file.setLastModified(adjustFileDate(fileDate, 1));
			}
		}

		rspSig.setLength(file.length());
		rspSig.setMd5(md5 == null ? "" : md5);
	}

	/**
	 * @see com.velronia.syncrify.firstsync.SyncRequestHandler#getThreadName()
	 */
	@Override
	protected final String getThreadName() {

		// In mode 2 and above, the current thread's name is used instead of the one set through
		// setThreadName.
		if (SyncMode.getInstance().getMode() >= 2) {
			return Thread.currentThread().getName();
		} else if (threadName == null) {
			return "";
		} else {
			return threadName;
		}
	}

	@Override
	public final int getJobType() {

		return 2;
	}

	public final File createChecksumTempFile() {

		return TempFileManager.getInstance().createTempFile("checkSum_" + jobNumber + "_" +threadId +".tmp", true);
	}

	private String getClientThreadName() {

		return buildThreadName(0, "T0");
	}

	@Override
	public final void writeHeader(OutputStream out, int arg1, String arg2) {
		// Not used here
	}

	@Override
	@SneakyThrows
	public final void handleRequest(HttpServletRequest request, InputStream in, OutputStream out) {

		if (request == null || in == null || out == null) {
			LoggingFW.log(40000, this, "Either request, input or output is null.");
		}

		SyncManager em = RegexUtil.getSyncManager();
		//
		// See if the user name and password are acceptable
		// ------------------------------------------------
		StringBuffer msg = new StringBuffer();
		// Credentials and path are checked before any file lookup, so a rejected request never
		// touches the file system.
		if (!em.isAcceptable(userId, password, profileName, path, fileName, msg)) {

			ErrorResponse resErr = new ErrorResponse(jobNumber, threadId);
			resErr.setError(3, msg.toString());
			resErr.writeTo(out);

			return;
		}

		//
		// Check to see if the file exists on the servers
		// ----------------------------------------------
		File file = em.getAbsoluteFile(userId, profileName, path, fileName);

		if (file == null) {

			LoggingFW.log(40000, this, "Sync Manager returned a null for the target file. " 
					+ "User ID: "	+ userId
					+ ", profileName = " + profileName 
					+ ", path = " + path 
					+ ", fileName = " + fileName);
			
			ErrorResponse resErr = new ErrorResponse(jobNumber, threadId);
			resErr.setError(3,
					"Internal server error occurred. Check the logs on the server for more details.");
			resErr.writeTo(out);
			
			return;
		}

		if (file.exists()) { 
		
			// Make sure we can actually use this file!
			if (!file.canRead() || !file.canWrite()) {
				
				LoggingFW.log(40000, this, "Unable to read/write " +path +"/" +fileName 
						+ " - UserID: " + userId + ", profileName: " +profileName
						+ ". Ensure the file is not set to read-only.");
				
				ErrorResponse resErr = new ErrorResponse(jobNumber, threadId);
				resErr.setError(2,
						"Internal server error occurred. Check the logs on the server for more details.");
				resErr.writeTo(out);
				
				return;
			}
		}

		if (LoggingFW.isDebugEnabled("FirstSyncRequestFromClient")) { 
			LoggingFW.log(10000, "FirstSyncRequestFromClient",
					"Handling request for " + file.getAbsolutePath() + " it exists: " + file.exists()
							+ ", Size: " + file.length());
		}

		TransferJob job = TransferRegistry.getInstance().getJob(jobNumber);
		if (job != null) {
			job.setStatusMessage("Synchronizing " + file.getAbsolutePath());
		}

		// Check to make sure the quota is not crossed before actually copying the file
		// over!!!
		try {
			checkDiskSpace(file, true);
		} catch (VelroniaException e) {

			ErrorResponse resErr = new ErrorResponse(0, 0);
			resErr.setError(3, e.getMessage());
			resErr.writeTo(out);

			if (e.getErrorCode() == 2) {
				EmailAlerter.getInstance().sendQuotaWarning(userId);
			}
			LoggingFW.log(40000, "FirstSyncRequestFromClient", "Error occurred while checking disk space. " + e.getMessage());
			return;
		}

		if (LoggingFW.isDebugEnabled("FirstSyncRequestFromClient")) { 
			LoggingFW.log(10000, "FirstSyncRequestFromClient",
					"Client's thread name: " + getClientThreadName() + ", File Name:" + file.getAbsolutePath()); 
		 }

		SignatureResponse response = new SignatureResponse(jobNumber, threadId);
		
		TransferChunk chunk = new TransferChunk(jobNumber);
		chunk.setFile(file);
		// The chunk's length field is set from the adjusted client file date, not from the file
		// size.
		chunk.setLength(adjustFileDate(fileDate, 1));

		// Register the transfer chunk for this file
		TransferRegistry.getInstance().registerChunk(jobNumber, getClientThreadName(), threadId, chunk);

		// Record this file with the job
		if (job.shouldTrackArtifacts(false)) {

			File fileTmp = new File(fileName);
			String parentPath = fileTmp.getParentFile() == null ? "" : fileTmp.getParentFile().getPath();
			ArtifactRecord artifact = new ArtifactRecord(path, parentPath, -1L, job.getJobId());
			job.addArtifact(artifact);
		}

		//
		// Decide if file exists on the server
		// -----------------------------------
		if (file.exists() && job.getTransferMode() != 2) {

			// See if we need to compute file signature / checksum asynchronously
			int sizeBeyondWhichWeguideAsyncProcess = AppConfig.getInstance().getIntValue("maxFSForDeltaAsyncInMB", 250); 
			boolean letsGetAsync = false;
					
			// Background calculation is used only when the job timeout exceeds 600 and the file is
			// larger than the configured MB limit. With the default of 250, that is more than
			// 262,144,000 bytes.
			if (job != null && job.getTimeout() > 600
					&& file.length() > (1048576L * sizeBeyondWhichWeguideAsyncProcess)) {
				letsGetAsync = true;
			}

			if (letsGetAsync) {

				AsyncResponse response_ = new AsyncResponse(jobNumber, threadId);
				response_.setDone(false);
				response_.setType(2);
				response_.setMessage("Calculating MD5 signature and checksum blocks for  " + file.getName() + " asynchronously.");

				// The chunk is marked complete before the task starts, and SignatureTask resets it
				// to false when it finishes, whether or not it succeeded.
				chunk.setComplete(true);
				LoggingFW.log(10000, "FirstSyncRequestFromClient", "Response sent to client. Will now calculate MD5 and checksum asynchronously.");
				
				SignatureTask signatureTask = new SignatureTask(this, file, job, response, chunk);
				new Thread(signatureTask).start();

				LoggingFW.log(10000, "FirstSyncRequestFromClient", "Handling MD5 and checksum asynchronously.");

				// short pause before sending the response
				FormatUtil.sleep(1000);
				// In the background case the client gets only an AsyncResponse that is not done.
				// The signature and blocks go to a temp file instead of this stream.
				response_.writeTo(out);
				out.flush();

			} else {

				try {
					if (LoggingFW.isDebugEnabled("FirstSyncRequestFromClient")) {
						LoggingFW.log(10000, "FirstSyncRequestFromClient", "File exists. Will calculate MD5 signature");
					}
					computeSignature(file, job, response);

					// Write the response
					sendSignatureBlocks(out, file, job, response, chunk);
					if (LoggingFW.isDebugEnabled("FirstSyncRequestFromClient")) { 
						LoggingFW.log(10000, "FirstSyncRequestFromClient",
								"Response for " + file.getName() + " - status: " + response.getStatus()
										+ ", block size: " + response.getBlockSize() + ", length: " + response.getLength()
										+ ", md5: " + (response.getMd5() == null ? "NULL" : response.getMd5())); 
					}
				} catch (IOException e) {

					// Network failures are logged apart from other I/O errors, and then rethrown
					// in both cases.
					if (e.getCause() != null && e.getCause() instanceof SocketException) {
						LoggingFW.log(40000, this,
								"Network error - unable to send signature blocks to client. " + "JobNumber: "
										+ jobNumber + ", File: " + file.getAbsolutePath() + ". Error: "
										+ e.getCause().getMessage());
					} else {
						LoggingFW.log(40000, this,
								"I/O error - unable to send signature blocks to client. " + "JobNumber: " + jobNumber
										+ ", File: " + file.getAbsolutePath() + ". Error: " + e.getMessage());
					}
					throw e;
				}
			}

			return;
		}

		if (LoggingFW.isDebugEnabled("FirstSyncRequestFromClient")) {
			if (job.getTransferMode() == 2) {
				LoggingFW.log(10000, "FirstSyncRequestFromClient",
						"Rsync not used for: " + file.getAbsolutePath());
			} else {
				LoggingFW.log(10000, "FirstSyncRequestFromClient", file.getAbsolutePath() + " not found. Setting status to DOES_NOT_EXIST");
			}
		}
		// Status 2 goes out with a null chunk, so sendSignatureBlocks sends the header only.
		response.setStatus(2); // does not exist
		
		if (file.exists() && job.getTransferMode() == 2) {

			if (!file.delete()) {
				LoggingFW.log(30000, this,
						"Unable to delete " + file.getAbsolutePath() + ". Client wanted to send the entire file.");
			}
		}

		sendSignatureBlocks(out, file, job, response, null);
		if (LoggingFW.isDebugEnabled("FirstSyncRequestFromClient")) {
			LoggingFW.log(10000, "FirstSyncRequestFromClient",
					"Response for " + file.getName() + " - status: " + response.getStatus()
							+ ", block size: " + response.getBlockSize() + ", length: " + response.getLength()
							+ ", md5: " + (response.getMd5() == null ? "NULL" : response.getMd5())); 
		}
	}

	@Override
	protected final void readRequest(InputStream in) throws VelroniaException, IOException {

		// The read order must match writeRequest exactly: five strings, two longs, then the MD5.
		// Each string is capped at 1048576.
		userId = readString(in, 1048576);
		password = readString(in, 1048576);
		fileName = readString(in, 1048576);
		path = readString(in, 1048576);
		profileName = readString(in, 1048576);
		fileDate = readLong(in);
		fileSize = readLong(in);
		md5Signature = readString(in, 1048576);

		String targetOS = TransferRegistry.getInstance().getTargetOs(jobNumber);
		// File names from a client on a different OS are normalized before use.
		if (!FormatUtil.LOCAL_OS.equals(targetOS)) {
			fileName  = normalizeFileName(fileName, 1);
		}

		if (fileDate < 0) {
			LoggingFW.log(30000, this,
					"Invalid file date: " + fileDate + ", file size: " + fileSize + ", path: " + path + ", fileName: " + fileName); 
		}

		if (md5Signature == null) {

			// A null client MD5 is replaced with a fixed string, so the equals check in
			// computeSignature can still run.
			md5Signature = "0000000000000000000";

			LoggingFW.log(30000, this,
					"MD5 signature was null. File date: " + fileDate + ", file size: " + fileSize + ", path: " + path 
					+ ", fileName: " + fileName); 
		}

		// Validation runs after the defaults and normalization above are applied.
		validateRequest();
	}

	@Override
	protected final void setThreadName(String value) {

		threadName = value;
	}

	/**
	 * Sends the signature response for the file over to the client and, when the
	 * signatures differ, the checksum blocks of the file. Unlike other handlers,
	 * this one does not compute the response, the calling method is responsible for
	 * that.
	 *
	 * @param out  OutputStream where the response and blocks will be sent
	 * @param file File for which the blocks are needed
	 * @param job  Effectively the session
	 * @throws IOException
	 */
	final void sendSignatureBlocks(final OutputStream out, final File file, final TransferJob job, final SignatureResponse response, TransferChunk blockWriter)
			throws IOException {

		if (response.getStatus() == 1
				|| response.getStatus() == 0) {

			LoggingFW.log(10000, this, file.getName() + " matches on both ends");
			if (blockWriter != null) {
				blockWriter.markFlagged(true);
			}
		}

		com.velronia.commons.synamerge.SynaMerge synaMerge = new com.velronia.commons.synamerge.SynaMerge();

		int blockCount = 0;

		if (job == null) {
			LoggingFW.log(10000, this, "The job is null.");
		}
		
		if (job != null) {
			job.setStatusMessage("Calculating server blocks for: " + file.getName() );
		}

		// If the signatures differ, work out the block size for the checksum blocks
		if (response.getStatus() == 3) {

			// The block size is derived from both the client-reported size and the server file
			// length. It is stored in the response and in the chunk's retry count, so both ends
			// split the file the same way.
			blockCount = com.velronia.commons.synamerge.SynaMerge.calculateBlockSize(fileSize, file.length());
			response.setBlockSize(blockCount);
		}
		
		// send the response to the client
		response.writeTo(out);

		if (job != null) {
			job.setStatusMessage("Sending checksum signatures to client for: " + file.getName());
		}

		// The response header is written before the blocks, so the client reads the block size
		// first and then exactly that many checksum blocks.
		if (response.getStatus() == 3) {

			// The client's reported MD5 becomes the chunk id, which ties the stored checksum
			// blocks to the client's version of the file.
			blockWriter.setChunkId(md5Signature);
			blockWriter.setRetryCount(blockCount);
			blockWriter.setChecksumBlocks(synaMerge.writeChecksumBlocks(out, file, blockCount));
		}

		if (job != null) {
			job.setStatusMessage("Signature blocks sent to client for " +file.getAbsolutePath());
		}
	}

	/**
	 * @see com.velronia.syncrify.firstsync.SyncRequestHandler#writeRequest(java.
	 *      io.OutputStream)
	 */
	@Override
	public final void writeRequest(OutputStream out) throws IOException {

		if (userId == null) {
			LoggingFW.log(30000, this, "User ID is null. Replaced by: invalid.");
			userId = "invalid";
		}
		if (password == null) {
			LoggingFW.log(30000, this, "password is null. Replaced by: invalid.");
			password = "invalid";
		}
		if (fileName == null) {
			LoggingFW.log(30000, this, "fileName is null. Replaced by: invalid.");
			fileName = "invalid";
		}
		if (path == null) {
			LoggingFW.log(30000, this, "path is null. Replaced by: invalid.");
			path = "invalid";
		}
		if (profileName == null) {
			LoggingFW.log(30000, this, "profileName is null. Replaced by: invalid.");
			profileName = "invalid";
		}
		if (md5Signature == null) {
			LoggingFW.log(30000, this, "md5Signature is null. Replaced by: invalid.");
			md5Signature = "invalid";
		}

		writeString(out, userId);
		writeString(out, password);
		writeString(out, fileName);
		writeString(out, path);
		writeString(out, profileName);
		writeLong(out, fileDate);
		writeLong(out, fileSize);
		writeString(out, md5Signature);

		if (fileDate < 0) {
			LoggingFW.log(30000, this,
					"Invalid file date: " + fileDate + ", file size: " + fileSize + ", path: " + path + ", fileName: " + fileName);
		}
	}
}
