package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumUtils;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.RsyncDelta;
import com.velronia.commons.util.Md5Util;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.ChunkTransfer;
import com.velronia.syncrify.core.DevMode;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.Md5Calculator;
import com.velronia.syncrify.core.ServerState;
import com.velronia.syncrify.core.VersionFile;
import com.velronia.syncrify.core.VersionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Merges a client's delta into the server copy of a file. readBody applies the delta straight from
 * the request; writeResponse applies it from a stored chunk file, on a separate thread for large
 * files. The response is built from errorMessage and errorCode.
 */
public final class DeltaMergeRequest extends ProtocolMessage {

	/** Error message, if any, that must be returned to the client */
	private String errorMessage;
	
	/** Error code corresponding to the error message */
	private int errorCode;
	
	/** Thread name received in the payload */
	private String threadName;

	public DeltaMergeRequest(int jobNumber, long version) {
		super(jobNumber, version);
	}

	/**
	 * This method patches a file and creates a version as well. This method will
	 * be used only if versioning is enabled.
	 * @param oldFile File that will be replaced with the new copy.
	 * @param newFile Temporary file, which contains data from the client.
	 */
	private boolean patchFile(File oldFile, File newFile) {
		// Returns true only when the old copy was deleted and newFile renamed into its place;
		// every failure sets errorCode 2. Checksums come from newFile and oldFile is matched
		// against them, so the version file describes oldFile in terms of newFile.
		RsyncDelta rsyncDelta = new RsyncDelta();
		
		// Find a suitable block size
		int minBlockSize = RsyncDelta.computeBlockSize(newFile.length(), oldFile.length());
		
		boolean patched = false;
		try {
			// Find out block checksums for 'newFile'
			ChecksumBlock[] newCheckSums = rsyncDelta.computeChecksums(newFile, minBlockSize);
			
			// Index the checksums of 'newFile' 
			Map checkSumIndex = rsyncDelta.indexByChecksum(newCheckSums);
			
			// Clear the match state of every block
			ChecksumUtils.resetHolders(checkSumIndex);
			List listBlockMatchEntry = RsyncDelta.flattenAndSort(checkSumIndex, (byte) 3);
			
			// Match the old file against the checksums of 'newFile'
			rsyncDelta.findMatches(oldFile, checkSumIndex, minBlockSize, null, newCheckSums.length, false, true);

			// Create the version file and store the delta
			File versionFile = nextVersionFile(oldFile, minBlockSize);
			// The version is built while oldFile still exists; it cannot be produced after the
			// delete below.
			rsyncDelta.generateDelta(oldFile, versionFile, checkSumIndex, listBlockMatchEntry, minBlockSize, null);
			
			// Use the modification time of the existing copy for the version file
			versionFile.setLastModified(oldFile.lastModified());
			
			// Check the file change before the old copy is replaced
			checkFileChange(oldFile, newFile);
			
			// Delete the server's copy and push the 'newFile' instead
			if (oldFile.delete()) {
				if (!GenericUtils.renameFile(newFile, oldFile)) {
					LoggingFW.log(40000, this, "Unable to rename " + newFile.getAbsolutePath() + " to " + oldFile.getAbsolutePath() + ". Patching did not occur while creating versions.");
					errorMessage = "An internal server error occurred. Check the log files on the server for details.";
					errorCode = 2;
					return patched;
				}
				patched = true;
			} else {
				LoggingFW.log(40000, this, "Unable to delete older copy of " + oldFile + ". No patching occurred as a result of this error.");
				errorMessage = "An internal server error occurred. Check the log files on the server for details.";
				errorCode = 2;
				return patched;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			errorMessage = "An internal server error occurred. Check the log files on the server for details.";
			errorCode = 2;
		}
		return patched;						 
	}	

	/**
	 * Keeps entries 0 to maxVersions-1 of the loaded list and deletes the rest. Example:
	 * maxVersions 3 with 5 versions deletes entries 3 and 4; maxVersions 0 deletes every loaded
	 * version.
	 */
	private static void pruneVersions(File targetFile, int maxVersions) {
		VersionManager vm = new VersionManager();		// Load the version first
		List listVersion = vm.loadVersionFiles(targetFile);
		if (listVersion.size() < maxVersions) {
			return;
		}
		
		for (int i = maxVersions; i < listVersion.size(); i++) {
			VersionFile vf = (VersionFile) listVersion.get(i);
			vf.toVersionFile(targetFile).delete();
		}
	}


	@Override
	protected final String getPayload() {
		// From server mode 2 on, the payload is the current thread name; below that, the payload
		// received in setPayload is echoed, or an empty string.
		if (ServerState.getInstance().getMode() >= 2) {
			return Thread.currentThread().getName();
		} else {
			if (threadName != null) {
				return threadName;
			} else {
				return "";
			}
		}
	}

	@Override
	public final int getProtocolId() {
		return 6;
	}

	@Override
	public final void writeResponse(OutputStream outputStream, int noOfSteps, String syncToken) {
		// The active file is looked up by the syncToken argument here, whereas readBody takes the
		// token from string option 0.
		ChunkTransfer activeFile = ActiveFileHolders.getInstance().findActiveFile(jobNumber, syncToken, timestamp, true);
		boolean success = false;
		try {
			if (activeFile != null) {
				Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
				
				if (job != null) {
					job.addMessage("Receiving delta blocks for " + activeFile.getTargetFile().getAbsolutePath());
				}
				
				// All data will be written to the temp file, which will be renamed later
				File tempFile = activeFile.getMergeFile(timestamp);
				
				// Value is in MB; the default 250 means targets above 262,144,000 bytes.
				final long size500MB = AppConfig.getInstance().getLongValue("maxFSForDeltaAsyncInMB", 250);
				
				// A target file named with the configured prefix makes the server sleep for the minutes that follow the prefix
				String sleepPrefix = AppConfig.getInstance().getStringValue("FN4SB", "Syncrify_sleeping_beauty.");
				// Example: a name made of the prefix followed by "2" sleeps 120,000 ms before
				// merging. A non-numeric suffix does not sleep, and an interrupt just ends the
				// sleep.
				if (activeFile.getTargetFile().getName().startsWith(sleepPrefix)) {
					String strDuration = activeFile.getTargetFile().getName().substring(sleepPrefix.length());
					try {
						if (GenericUtils.isNumeric(strDuration)) {
							LoggingFW.log(20000, this, "Sleeping for: " + strDuration);
							Thread.sleep(60000L * Integer.parseInt(strDuration));
						}
					} catch (InterruptedException exception) {
						// Ignore
					}
				} 

				// All three conditions are needed: a known job, at least 512 active files and a
				// target over the threshold. Otherwise the merge runs on this thread.
				if (job != null && job.getActiveFiles() >= 512 && activeFile.getTargetFile().length() > 1048576L * size500MB) {		// if large file
					// Notify client, immediately
					AsyncPollHandler pollResponse = new AsyncPollHandler(jobNumber, timestamp);
					pollResponse.setCompressed(false);
					pollResponse.setState(6);
					pollResponse.parseFileNumber("Merging " + activeFile.getTargetFile().getName() + " asynchronously.");
					// The reply is flushed before the thread starts, so the client is answered
					// before the merge begins.
					pollResponse.writeHeader(outputStream);
					outputStream.flush();
					
					LoggingFW.log(10000, "DeltaFromClientToServer", "Response sent to client. Will now merge file asynchronously.");
					
					// Create a separate thread for merging the file.
					AsyncMergeTask asyncMerge = new AsyncMergeTask(this, job, activeFile, tempFile, noOfSteps, syncToken);
					new Thread(asyncMerge).start();

					LoggingFW.log(10000, "DeltaFromClientToServer", "Handing file merged request asynchronously.");
					// The active file is not removed here; finishMerge on the merge thread removes
					// it.
					return;
				} 

				// Merge it synchronously
				long timeModified = mergeDelta(activeFile, job, tempFile);
				// finishMerge sets errorCode and errorMessage on failure, and its result chooses
				// the response below.
				success = finishMerge(noOfSteps, activeFile, job, tempFile, timeModified, syncToken);
			} else {
				errorMessage = "An internal server error occurred. Check the log files on the server for details.";
				errorCode = 2;
				LoggingFW.log(30000, this, "Unable to find an activeFile for syncToken " + timestamp);
			}	
			
			// When no active file was found, success stays false and errorCode 2 is returned. If
			// an exception is thrown, no response is written at all.
			if (success) {
    			// Finally, when everything is alright
    			StringResponse stringResponse = new StringResponse(jobNumber, timestamp);
    			stringResponse.parseFileNumber("");
    			stringResponse.writeHeader(outputStream);
			} else {
     			// Report the error to the client
    			StatusResponse statusResponse = new StatusResponse(jobNumber, timestamp);
    			statusResponse.setStatus(errorCode, errorMessage);
    			statusResponse.writeHeader(outputStream);
			}
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	@Override
	public final void handle(HttpServletRequest req, InputStream is, OutputStream os) {
		DevMode.getInstance().applyFeature(1);

		// A null or empty errorMessage means the merge done in readBody succeeded.
		if (this.errorMessage == null || this.errorMessage.length() == 0) {
			StringResponse stringResponse = new StringResponse(jobNumber, timestamp);
			stringResponse.parseFileNumber("Successfully merged the file.");
			stringResponse.writeHeader(os);
		} else {			
			StatusResponse statusResponse = new StatusResponse(jobNumber, timestamp);
			statusResponse.setStatus(this.errorCode, this.errorMessage.toString());
			statusResponse.writeHeader(os);
		}
	}

	/**
	 * Performs post merging activities, such as file rename on success. In case of error,
	 * it sets the error message, error code and logs the side effects of the error.
	 */
	final boolean finishMerge(int noOfSteps, ChunkTransfer activeFile, Job job, File tempFile, long timeFileModified, String syncToken) {
		// The client's expected MD5 travels in activeFile.getThreadName(). "NO_MD5_REQUIRED" skips
		// the comparison but is logged as unexpected. The active file is removed at the end in
		// every case, failures included.
		boolean success = false;
		
		if (job != null) {
			job.addMessage("Computing MD5 checksum for " + activeFile.getTargetFile().getAbsolutePath());
		}
		
		// Compare the Md5 signature of the client's file and the new temp file
		String md5OfTemp = Md5Util.computeMd5(tempFile);
		if (!md5OfTemp.equals(activeFile.getThreadName()) && !activeFile.getThreadName().equals("NO_MD5_REQUIRED")) {
			this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
			this.errorCode = 2;
			
			// When RemoveFilesIfErrorWhileBM is set, both copies are deleted so the whole file is
			// sent again; otherwise both are kept and their paths logged.
			if (AppConfig.getInstance().getBooleanValue("RemoveFilesIfErrorWhileBM")) {
				LoggingFW.log(40000, this, "MD5 signature for client's file (" + activeFile.getThreadName() + ") does not match with the new temporary file (" + md5OfTemp + "). Will delete the file on the server, which will copy the entire file again.");
				activeFile.getTargetFile().delete();	// Delete the original one
				tempFile.delete();						// Delete the new one; it's not good		
			} else {
				LoggingFW.log(40000, this, "MD5 signature for client's file (" + activeFile.getThreadName() + ") does not match with the new temporary file (" + md5OfTemp + "). Old copy: " + activeFile.getTargetFile().getAbsolutePath() + ", new copy: " + tempFile.getAbsolutePath());
			}
		} else {
			if (activeFile.getThreadName().equals("NO_MD5_REQUIRED")) {
				LoggingFW.log(40000, this, "Potential bug encountered. Please send this log to Velronia Support. Chunk number: " + noOfSteps 
						+ "\r\nFile size on server: " + activeFile.getTargetFile().length() + "\r\nFile name on server: " + activeFile.getTargetFile().getName());
			}
			
			// With versions enabled, patchFile does the replacement and writes a version; the
			// modification time is applied only when it succeeded.
			if (ActiveFileHolders.getInstance().getVersionsToKeep(jobNumber) > 0) {
				if (job != null) {
					job.addMessage("Creating version information for: " + activeFile.getTargetFile().getAbsolutePath());
				}
				
				success = patchFile(activeFile.getTargetFile(), tempFile);		// Patch and creates a version as well
				
				if (success) {
					activeFile.getTargetFile().setLastModified(adjustForQuota(timeFileModified, 1));	/** Use the modified timestamp passed from the client */
				}
				
				if (job != null) {
					job.addMessage("Version created for: " + activeFile.getTargetFile().getAbsolutePath());
				}
			} else {
				
				// Check the file change. 
				// This should take place before deleting the old copy
				checkFileChange(activeFile.getTargetFile(), tempFile);

				if (job != null) {
					job.addMessage("Moving " + tempFile.getAbsolutePath() + " to " + activeFile.getTargetFile().getAbsolutePath());
				}
				
				// Delete the current file and rename the temp one
				if (activeFile.getTargetFile().delete()) {
					// Once the delete has succeeded, a failed rename leaves nothing at the target
					// path, only tempFile.
					if(!GenericUtils.renameFile(tempFile, activeFile.getTargetFile())) {
						LoggingFW.log(40000, this, "Unable to rename " + tempFile.getAbsolutePath() + " to " + activeFile.getTargetFile() + ". Patching did not occur. Versioning is disabled and handing partial data.");
						this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
						this.errorCode = 2;
					} else {
						activeFile.getTargetFile().setLastModified(adjustForQuota(timeFileModified, 1));
						success = true;
					}
				} else {
					LoggingFW.log(40000, this, "Unable to delete older copy of " + activeFile.getTargetFile().getAbsolutePath() + ". No patching occurred as a result of this error.");
					this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
					this.errorCode = 2;
				}

				if (job != null) {
					job.addMessage("Finalizing: " + activeFile.getTargetFile().getAbsolutePath());
				}

			} 
			
			// Always prune
			pruneVersions(activeFile.getTargetFile(), ActiveFileHolders.getInstance().getVersionsToKeep(jobNumber));
		}
		
		ActiveFileHolders.getInstance().removeActiveFile(jobNumber, syncToken);		
		
		return success;
	}
	@Override
	protected final void readBody(InputStream is) throws VelroniaException, IOException {

		DevMode.getInstance().applyFeature(2);

		checkJobExists();
		ActiveFileHolders activeFileHolders = ActiveFileHolders.getInstance();
		// The active file is found by the token in string option 0 together with this request's
		// timestamp.
		ChunkTransfer activeFile = activeFileHolders.findActiveFile(jobNumber, getStringOption(0, "T0"), timestamp, true);
		if (activeFile != null) {
			
			LoggingFW.log(10000, "DeltaFromClientToServer", "Merging server file in single attempt.");
			
			Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
			if (job != null) {
				job.addMessage("Receiving delta blocks for " + activeFile.getTargetFile().getAbsolutePath());
			}
			
			// All data will be written to the temp file, which will be renamed later
			File tempFile = activeFile.getMergeFile(timestamp);
			
			// Disk space check
			checkDiskSpace(tempFile, true);
			
			// Opened read-only; the delta copies matching blocks from the current target into
			// tempFile.
			RandomAccessFile originalFile = new RandomAccessFile(activeFile.getTargetFile(), "r");
			FileOutputStream fos = new FileOutputStream(tempFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			RsyncDelta rsyncDelta = new RsyncDelta();			

			// The body starts with the client's modification time, followed by the delta.
			long timeFileModifiedOnClient = readLong(is);
			long byteCounter;

			{
					ChecksumBlock[] newCheckSums = activeFile.getChecksumBlocks();
					
					byteCounter = rsyncDelta.applyDelta(activeFile.getChunkCount(), is, originalFile, bos, null);
					activeFileHolders.updateJobBytes(jobNumber, byteCounter);
					// Release the checksums
					activeFile.setChecksumBlocks((ChecksumBlock[]) null);
			}

			originalFile.close();
			// bos must be closed before the MD5 below so its buffered bytes reach tempFile.
			bos.close();
			fos.close();
			
			// Compute MD5 checksum of the newly generated merge file.
			String newCheckSum = Md5Util.computeMd5(tempFile);

			if (newCheckSum.equals(activeFile.getThreadName())) {
				// Create version, if enabled
				if (ActiveFileHolders.getInstance().getVersionsToKeep(jobNumber) > 0) {
					// On success the new MD5 is stored for the target. On failure patchFile has
					// already set errorMessage.
					if (patchFile(activeFile.getTargetFile(), tempFile)) {
						activeFile.getTargetFile().setLastModified(adjustForQuota(timeFileModifiedOnClient, 1));	/** Use the modified timestamp passed from the client */
						new Md5Calculator().storeMd5(activeFile.getTargetFile(), newCheckSum);
					}
				} else {
					// Check the file change. This should take place before deleting the old copy
					checkFileChange(activeFile.getTargetFile(), tempFile);
					
					// Delete the current file and rename the temp one
					if (activeFile.getTargetFile().delete()) {
						if(GenericUtils.renameFile(tempFile, activeFile.getTargetFile())) {
							activeFile.getTargetFile().setLastModified(adjustForQuota(timeFileModifiedOnClient, 1));
							new Md5Calculator().storeMd5(activeFile.getTargetFile(), newCheckSum);
						} else {
							LoggingFW.log(40000, this, "Unable to rename " + tempFile.getAbsolutePath() + " to " + activeFile.getTargetFile() + ". Patching did not occur.");
							this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
						}
					} else {
						LoggingFW.log(40000, this, "Unable to " + activeFile.getTargetFile().getAbsolutePath() + ". No patching occurred as a result of this error.");
						this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
					}
				} 
				
				// Always prune
				pruneVersions(activeFile.getTargetFile(), ActiveFileHolders.getInstance().getVersionsToKeep(jobNumber));
				
				job.addMessage("Merging completed for: " + activeFile.getTargetFile().getAbsolutePath());
			} else {
				// Unlike finishMerge, there is no "NO_MD5_REQUIRED" case here, and a mismatch
				// always deletes both copies regardless of RemoveFilesIfErrorWhileBM.
				this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
				LoggingFW.log(40000, this, "MD5 signature for client's file " + activeFile.getTargetFile().getAbsolutePath() + " (" + activeFile.getThreadName() + ") does not match with the new temporary file (" + newCheckSum + "). Will delete the file on the server, which will copy the entire file again.");
				activeFile.getTargetFile().delete();
				tempFile.delete();
			}
			
		} else {
			this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
			LoggingFW.log(30000, this, "Unable to find an activeFile for syncToken " + timestamp);
		}
	}
	
	/**
	 * Applies the delta saved in the chunk file for this timestamp rather than the request stream,
	 * so it can run after the request has been answered. Returns the client's modification time,
	 * which is the first long in that file.
	 */
	long mergeDelta(ChunkTransfer activeFile, Job job, File tempFile) throws VelroniaException, IOException {
		
		RandomAccessFile originalFile = new RandomAccessFile(activeFile.getTargetFile(), "r");
		FileOutputStream fos = new FileOutputStream(tempFile);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		RsyncDelta rsyncDelta = new RsyncDelta();			

		InputStream isRm = new BufferedInputStream(new FileInputStream(activeFile.getChunkFile(this.timestamp, 6)));
			
		long timeFileModifiedOnClient = readLong(isRm);
		long byteCounter;

		{
			ChecksumBlock[] newCheckSums = activeFile.getChecksumBlocks();
			
			// The listener refreshes the job while blocks are applied, and touchJob afterwards
			// covers the time since the last block.
			MergeProgressListener mpl = new MergeProgressListener(this, job, activeFile);
			byteCounter = rsyncDelta.applyDelta(activeFile.getChunkCount(), isRm, originalFile, bos, mpl);
			ActiveFileHolders.getInstance().touchJob(jobNumber);			
			ActiveFileHolders.getInstance().updateJobBytes(jobNumber, byteCounter);

			// Release the checksums
			activeFile.setChecksumBlocks((ChecksumBlock[]) null);
		}
		
		// Clean up before processing another one
		isRm.close();
		
		// The chunk file is deleted only after the delta has been fully applied and its stream
		// closed.
		activeFile.getChunkFile(this.timestamp, 6).delete();
		
		originalFile.close();
		bos.close();
		fos.close();
		return timeFileModifiedOnClient;
	}
	
	@Override
	protected final void setPayload(String payload) {
		// Stores the received payload, which getPayload echoes below server mode 2.
		this.threadName = payload;
	}

	@Override
	protected final void writeBody(OutputStream os) {
	}

}
