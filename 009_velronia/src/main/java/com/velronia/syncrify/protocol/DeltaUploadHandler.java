/*
 * Receives a delta for a file the server already holds, rebuilds the new content in a temporary
 * file by applying the delta to the existing file, checks the result's MD5 against the value in
 * the file's sync state, and then puts it in place of the old file. There are two paths.
 * readPayload applies the delta straight from the request stream. writeStatus reads a stored delta
 * chunk through mergeDelta and then calls finalizeMerge, either inline or on a MergeTask thread
 * when the file is large and the client build is 512 or newer. When the job keeps versions,
 * applyPatch writes a version file before replacing the old file, and pruneVersions trims old
 * versions afterwards. Failures are recorded in errorMessage and errorCode, and process later
 * turns them into an ErrorResponse or a success message.
 */
package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.ChecksumUtils;
import b.ProgressListener;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.DevMachineCheck;
import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.Md5Cache;
import com.velronia.syncrify.cache.NotificationState;
import com.velronia.syncrify.cache.VersionFile;
import com.velronia.syncrify.cache.VersionManager2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class DeltaUploadHandler extends ProtocolMessage {
	
	/**
	 * Any non-empty value makes process send an error, so the success paths must leave this null
	 * or empty.
	 */
	private String errorMessage;
	/**
	 * Sent with errorMessage in the ErrorResponse; finalizeMerge, writeStatus and applyPatch set
	 * it to 2 on failure.
	 */
	private int errorCode;
	/**
	 * Filled by setPayload and reported by getExtraInfo when the notification state is below 2.
	 */
	private String threadName;

	public DeltaUploadHandler(final int jobNumber, final long syncToken) {
		super(jobNumber, syncToken);
	}

	/**
	 * Checks and installs the merged temp file. The temp file's MD5 must equal
	 * activeFile.getName() unless that value is NO_MD5_REQUIRED, which skips the check but logs
	 * it. On a match the old file is replaced, through applyPatch when versions are kept or by
	 * delete-then-move otherwise. Its modification time is then set from the adjusted lastModified
	 * and old versions are pruned. Returns true only when the replacement succeeded, and releases
	 * the active file before returning.
	 */
	final boolean finalizeMerge(final int chunkerNumber, final FileSyncState activeFile, final JobDataHolder mp, final File tempFile, final long lastModified, final String syncCheckId) throws VelroniaException {
		boolean success = false;
		if (mp != null) {
			mp.setLastStatus("Computing MD5 checksum for " + activeFile.getFile().getAbsolutePath());
		}
		final String md5 = FileCipher.md5Hash(tempFile);
		// Here activeFile.getName() holds the client's expected MD5, not a file name; a mismatch
		// means the rebuilt content differs from the client's copy.
		if (md5.equals(activeFile.getName()) == false && activeFile.getName().equals("NO_MD5_REQUIRED") == false) {
			this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
			this.errorCode = 2;
			
			// With this setting on, both the server copy and the temp file are deleted, and the
			// log states the whole file will be copied again; otherwise both are kept and their
			// paths are logged.
			if (AppConfig.getInstance().getBooleanValue("RemoveFilesIfErrorWhileBM")) {
				LoggingFW.log(LoggingFW.ERROR, this, "MD5 signature for client's file (" + activeFile.getName() + ") does not match with the new temporary file (" + md5 + ")."
						+ " Will delete the file on the server, which will copy the entire file again.");
				activeFile.getFile().delete();
				tempFile.delete();
			} else {
				LoggingFW.log(LoggingFW.ERROR, this, "MD5 signature for client's file (" + activeFile.getName() + ") does not match with the new temporary file ("
						+ md5 + "). Old copy: " + activeFile.getFile().getAbsolutePath() + ", new copy: " + tempFile.getAbsolutePath());
			}
			
		} else {
			
			if (activeFile.getName().equals("NO_MD5_REQUIRED")) {
				LoggingFW.log(LoggingFW.ERROR, this, "Potential bug encountered. Please send this log to Velronia Support. Chunk number: " + chunkerNumber + "\r\nFile size on server: "
						+ activeFile.getFile().length() + "\r\nFile name on server: " + activeFile.getFile().getName());
			}
			
			// Any value above zero sends the replacement through applyPatch, so a version file is
			// written before the old copy goes away.
			final int versionCount = JobRegistry.getInstance().getVersionsToKeep(jobNumber); 
			
			if (versionCount > 0) {
				if (mp != null) {
					mp.setLastStatus("Creating version information for: " + activeFile.getFile().getAbsolutePath());
				}
				if (applyPatch(activeFile.getFile(), tempFile)) {
					success = true;
					// The client's timestamp, passed through adjustByTimeZoneOffset, becomes the
					// new file's modification time; the same adjustment is used on every success
					// path.
					final long lm = adjustByTimeZoneOffset(lastModified, 1);
					activeFile.getFile().setLastModified(lm);
				}
				if (mp != null) {
					mp.setLastStatus("Version created for: " + activeFile.getFile().getAbsolutePath());
				}
			} else {
				// Called before the old copy is deleted, so both the old file and the new temp
				// file still exist at this point.
				trackFileChange(activeFile.getFile(), tempFile);
				if (mp != null) {
					mp.setLastStatus("Moving " + tempFile.getAbsolutePath() + " to " + activeFile.getFile().getAbsolutePath());
				}
				// Patch the current file
				if (activeFile.getFile().delete()) {
					// The old file is already deleted here, so if the move fails the new content
					// exists only in the temp file.
					if (RegexUtil.createPlatformAdapter().move(tempFile, activeFile.getFile()) == false) {
						LoggingFW.log(LoggingFW.ERROR, this, "Unable to rename " + tempFile.getAbsolutePath() + " to " + activeFile.getFile()
								+ ". Patching did not occur. Versioning is disabled and handing partial data.");
						this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
						this.errorCode = 2;
					} else {
						success = true;
						final long lm = adjustByTimeZoneOffset(lastModified, 1);
						activeFile.getFile().setLastModified(lm);
					}
				} else {
					LoggingFW.log(LoggingFW.ERROR, this, "Unable to delete older copy of " + activeFile.getFile().getAbsolutePath()
							+ ". No patching occurred as a result of this error.");
					this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
					this.errorCode = 2;
				}
				if (mp != null) {
					mp.setLastStatus("Finalizing: " + activeFile.getFile().getAbsolutePath());
				}
			}
			// Runs even when the replacement failed. With zero versions to keep, every listed
			// version is deleted.
			pruneVersions(activeFile.getFile(), JobRegistry.getInstance().getVersionsToKeep(jobNumber));
		}

		// Releases this sync check id's hold on the active file; the catch in writeStatus does the
		// same when mergeDelta or finalizeMerge throws.
		JobRegistry.getInstance().releaseActiveFile(jobNumber, syncCheckId, 5);
		return success;
	}

	@Override
	protected final String getExtraInfo() {
		// At notification state 2 or higher this returns the current thread's name; otherwise it
		// returns the name received through setPayload, or an empty string.
		if (NotificationState.getInstance().getState() >= 2) {
			return Thread.currentThread().getName();
		} {
			return threadName == null ? "" : threadName;
		}
	}

	@Override
	public final int getOperationCode() {
		// The same code is set on the AsyncPollingResponse in writeStatus.
		return 6;
	}

	/**
	 * Handles the stored-delta path: looks up the active file by sync check id and token, merges
	 * and finalizes it, and writes exactly one response to os. Small files, clients below build
	 * 512 and jobs with no live JobDataHolder are merged inline and get a StringResponse or an
	 * ErrorResponse. Larger files get an AsyncPollingResponse at once while a MergeTask finishes
	 * the work. IOExceptions from writing are logged, not rethrown.
	 */
	@Override
	public final void writeStatus(final OutputStream os, final int chunkerNumber, final String syncCheckId) {

		// Find out the FileSyncState based on the token
		final FileSyncState activeFile = JobRegistry.getInstance().getActiveFile(jobNumber, syncCheckId, syncToken, true);
		boolean status = false;

		try {
			if (activeFile != null) {

				final JobDataHolder mp = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
				if (mp != null) {
					mp.setLastStatus("Receiving delta blocks for " + activeFile.getFile().getAbsolutePath());
				}
				final File tempFile = activeFile.mergeFile(syncToken);
				
				// The threshold is in megabytes and defaults to 250. With 250, a server file of
				// 300 MB (314572800 bytes, more than 262144000) is merged asynchronously if the
				// client build is 512 or newer.
				final int maxFileSizeForAsyncSupport = AppConfig.getInstance().getIntValue("maxFSForDeltaAsyncInMB", 250);
				final String sleepPrefix = AppConfig.getInstance().getStringValue("FN4SB", "Syncrify_sleeping_beauty.");
				
				// A file name starting with the configured prefix makes the server sleep for the given number of minutes
				if (activeFile.getFile().getName().startsWith(sleepPrefix)) {

					// The rest of the name after the prefix is the sleep length; for example, a
					// suffix of 3 sleeps 180000 ms, and a suffix that is not an integer skips the
					// sleep.
					final String beautyStr = activeFile.getFile().getName().substring(sleepPrefix.length());
					// An interrupt ends the sleep early, and the merge then goes on as usual.
					try {
						if (GenericUtils.isInteger(beautyStr)) {
							LoggingFW.log(LoggingFW.INFO, this, "Sleeping for: " + beautyStr);
							Thread.sleep(60000L * Integer.parseInt(beautyStr));
						}
					} catch (InterruptedException ie) {
					}
				}

				// mp is tested for null first because getClientBuild is called on it. The length
				// compared is that of the existing server file, not of the delta.
				if (mp == null || mp.getClientBuild() < 512 || activeFile.getFile().length() <= (1048576L * maxFileSizeForAsyncSupport)) {
					try {
						// mergeDelta runs first and returns the client timestamp read from the
						// delta, which finalizeMerge then applies.
						status = this.finalizeMerge(chunkerNumber, activeFile, mp, tempFile, mergeDelta(activeFile, mp, tempFile), syncCheckId);
					} catch (final IOException | VelroniaException me) {
						LoggingFW.log(LoggingFW.ERROR, this, "Unable to merge delta - JobID: " + jobNumber + ", syncToken: " + syncToken + me.getMessage(), me);
						JobRegistry.getInstance().releaseActiveFile(jobNumber, syncCheckId, 5);
						this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
						this.errorCode = 2;
					}
				} else {

					// This branch returns before the status response below, so the client sees
					// only the polling response; the merge outcome is recorded only in this
					// handler's fields and in the job status.
					final AsyncPollingResponse aps = new AsyncPollingResponse(jobNumber, syncToken);
					aps.resetDone(false);
					aps.setProtocol(6);
					aps.setFileName("Merging " + activeFile.getFile().getName() + " asynchronously.");

					LoggingFW.log(LoggingFW.DEBUG, "DeltaFromClientToServer", "Response sent to client. Will now merge file asynchronously.");

					final MergeTask mt = new MergeTask(this, mp, activeFile, tempFile, chunkerNumber, syncCheckId);
					new Thread(mt).start(); // Start merging the file in a thread

					LoggingFW.log(LoggingFW.DEBUG, "DeltaFromClientToServer", "Handing file merged request asynchronously.");

					// The polling response is sent about one second after the merge thread starts.
					GenericUtils.sleep(1000);
					aps.send(os);
					os.flush();
					return;
				}
			} else {
				this.errorMessage = "An internal server error occurred. Check the log files on the server for details.";
				this.errorCode = 2;
				LoggingFW.log(LoggingFW.WARN, this, "Unable to find an activeFile for syncToken " + syncToken);
			}
			
			// Reached by the inline path and when no active file was found; status is true only
			// when finalizeMerge succeeded.
			if (status) {
				final StringResponse response = new StringResponse(jobNumber, syncToken);
				response.setMessage("");
				response.send(os);
			} else {
				final ErrorResponse er = new ErrorResponse(jobNumber, syncToken);
				er.setCodeAndMessage(errorCode, errorMessage);
				er.send(os);
			}
		} catch (final IOException ioe) {
			LoggingFW.log(LoggingFW.ERROR, this, "IOException - JobID: " + jobNumber + ", syncToken: " + syncToken + ioe.getMessage(), ioe);
		}
	}

	/**
	 * Reports the outcome already recorded on this handler: a non-empty errorMessage becomes an
	 * ErrorResponse with errorCode, and anything else gets the success message. It must therefore
	 * run after the merge has set these fields.
	 */
	@Override
	public final void process(final HttpServletRequest hsr, final InputStream is, final OutputStream os) throws IOException {
		DevMachineCheck.getInstance().isEnabled(1);

		if (this.errorMessage != null && errorMessage.length() != 0) {
			final ErrorResponse er = new ErrorResponse(jobNumber, syncToken);
			er.setCodeAndMessage(errorCode, errorMessage.toString());
			er.send(os);
			return;
		}
		final StringResponse response = new StringResponse(jobNumber, syncToken);
		response.setMessage("Successfully merged the file.");
		
		response.send(os);
		return;
	}

	/**
	 * Rebuilds the new file into tempFile from the stored delta chunk and the existing server
	 * file, which is opened read-only. The first long of the delta is the client's modification
	 * time, and that value is returned. The rest is applied through ChecksumUtils.applyDelta, with
	 * a MergeProgressListener reporting progress. Exceptions are logged and rethrown after the
	 * finally block has done its work.
	 */
	long mergeDelta(final FileSyncState activeFile, final JobDataHolder mp, final File tempFile) throws VelroniaException, IOException {

		final RandomAccessFile raf = new RandomAccessFile(activeFile.getFile(), "r");
		final FileOutputStream fos = new FileOutputStream(tempFile);
		final BufferedOutputStream bw = new BufferedOutputStream(fos);

		final ChecksumUtils csu = new ChecksumUtils();
		// This is the delta chunk stored for this sync token; the finally block looks it up again
		// to delete it.
		final File delta = activeFile.chunkFile(syncToken, 6);
		final FileInputStream rInput = new FileInputStream(delta); // Receive delta
		final BufferedInputStream rBuffer = new BufferedInputStream(rInput);
		final long lastModified = this.readLong(rBuffer);

		final ProgressListener pl = new MergeProgressListener(this, mp, activeFile);

		long bytesMerged = 0;
		try {
			// The return value is not used; after a successful merge the blocks are cleared with
			// setBlocks(null).
			activeFile.getBlocks();
			bytesMerged = csu.applyDelta(activeFile.getBlockCount(), rBuffer, raf, bw, pl);
		} catch (final IOException ioe) {
			LoggingFW.log(LoggingFW.ERROR, this, "I/O Error - Unable to merge delta. Possible reasons for this error are:" + " a) unable to write to " + tempFile.toString()
					+ ", or unable read either: " + activeFile.getFile().getAbsolutePath() + " OR " + delta.toString());
			throw ioe;
		} catch (final VelroniaException se) {
			LoggingFW.log(LoggingFW.ERROR, this, "Syn Error - Unable to merge delta. Possible reasons for this error are:" + " a) unable to write to " + tempFile.toString()
					+ ", or unable read either: " + activeFile.getFile().getAbsolutePath() + " OR " + delta.toString());
			throw se;
		} finally {
			// bytesMerged stays 0 when applyDelta throws, so only a completed merge adds bytes to
			// the job.
			JobRegistry.getInstance().touchJob(jobNumber);
			JobRegistry.getInstance().addJobBytes(jobNumber, bytesMerged);
			rBuffer.close();

			// The delta chunk is deleted even when the merge failed.
			activeFile.chunkFile(syncToken, 6).delete();
			raf.close();
			bw.close();
			fos.close();
		}
		// Reached only on success; when an exception is thrown the blocks are left set.
		activeFile.setBlocks(null);
		return lastModified;
	}

	/*
	 * Once a file is successfully uploaded to the server, versions beyond the number to keep are deleted.
	 */
	private static void pruneVersions(final File srcFile, final int maxVersionsToKeep) {
		VersionManager2 vm = new VersionManager2();
		final List vFiles = vm.listVersions(srcFile);
		// A null list means there is nothing to prune.
		if (vFiles == null) {
			return;
		}

		// Entries from index maxVersionsToKeep onward are deleted. For example, with 3 to keep and
		// 5 listed, indexes 3 and 4 go; with exactly 3 listed the loop does nothing.
		if (vFiles.size() < maxVersionsToKeep) {
			return;
		}
		for (int i = maxVersionsToKeep; i < vFiles.size(); i++) {
			((VersionFile) vFiles.get(i)).toVersionFile(srcFile).delete();
		}

	}

	/**
	 * Keeps a version of currentFile before replacing it with tempFile. Block checksums of the new
	 * file are computed and currentFile is scanned for matching blocks. A delta describing
	 * currentFile in terms of those blocks is then written to the next numbered version file.
	 * After that currentFile is deleted and tempFile is moved into its place. Returns true only if
	 * the move succeeded; every failure sets errorMessage and errorCode 2.
	 */
	private boolean applyPatch(final File currentFile, final File tempFile) {
		ChecksumBlock[] scb = null;
		final ChecksumUtils checksum = new ChecksumUtils();
		// The block size depends on both file lengths, so the same files always give the same
		// size.
		int blockSize = ChecksumUtils.computeBlockSize(tempFile.length(), currentFile.length());

		boolean status = false;
		try {
			scb = checksum.computeChecksums(tempFile, blockSize);

			final Map hash = checksum.indexByAdler(scb);
			ChecksumUtils.resetHolders(hash);
			final List holders = ChecksumUtils.sortedHolders(hash, (byte) 3);

			checksum.scanForMatches(currentFile, hash, blockSize, null, scb.length, false, true);

			// Write the delta between the current and the new file into a numbered version file
			final File deltaFile = nextNumberedFile(currentFile, blockSize);

			checksum.generateDelta(currentFile, deltaFile, hash, holders, blockSize, null);

			// The version file takes the old file's time, which is read here before the old file
			// is deleted below.
			deltaFile.setLastModified(currentFile.lastModified());

			// Called while both the old file and the temp file still exist, the same as on the
			// non-versioning path.
			trackFileChange(currentFile, tempFile);

			if (currentFile.delete()) {
				if (RegexUtil.createPlatformAdapter().move(tempFile, currentFile) == false) {
					LoggingFW.log(LoggingFW.ERROR, this, "Unable to rename " + tempFile.getAbsolutePath() + " to " + currentFile.getAbsolutePath()
							+ ". Patching did not occur while creating versions.");
					errorMessage = "An internal server error occurred. Check the log files on the server for details.";
					errorCode = 2;
				} else {
					status = true;
				}
			} else {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to delete older copy of " + currentFile + ". No patching occurred as a result of this error.");
				errorMessage = "An internal server error occurred. Check the log files on the server for details.";
				errorCode = 2;
			}
		} catch (final IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			errorMessage = "An internal server error occurred. Check the log files on the server for details.";
			errorCode = 2;
		}
		return status;
	}

	/**
	 * Applies the delta straight from the request stream in one pass, as an alternative to the
	 * stored-chunk path in writeStatus. The first long read is the client's modification time.
	 * After the merge, the temp file's MD5 must equal activeFile.getName(), with no
	 * NO_MD5_REQUIRED exemption on this path. On a successful replacement the new MD5 is stored in
	 * Md5Cache. Outcomes are left in errorMessage for process to report.
	 */
	@Override
	protected final void readPayload(final InputStream request) throws VelroniaException, IOException {
		DevMachineCheck.getInstance().isEnabled(2);

		checkJobExists();

		// The sync check id comes from field 0 and defaults to "T0".
		final FileSyncState activeFile = JobRegistry.getInstance().getActiveFile(jobNumber, getFieldOrDefault(0, "T0"), syncToken, true);
		if (activeFile != null) { // Now we have the file to merge with

			LoggingFW.log(LoggingFW.DEBUG, "DeltaFromClientToServer", "Merging server file in single attempt.");

			final JobDataHolder mp = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
			if (mp != null) {
				mp.setLastStatus("Receiving delta blocks for " + activeFile.getFile().getAbsolutePath());
			}
			final File tempFile = activeFile.mergeFile(syncToken);
			checkDiskSpace(tempFile, true);
			final RandomAccessFile raf = new RandomAccessFile(activeFile.getFile(), "r"); // Open original file
			final FileOutputStream fos = new FileOutputStream(tempFile);
			final BufferedOutputStream bw = new BufferedOutputStream(fos);

			final ChecksumUtils csu = new ChecksumUtils();
			final long lastModified = readLong(request); // Delta, first long is time stamp
			activeFile.getBlocks();
			// The delta is read from the request right after the timestamp, with no progress
			// listener.
			long bytesMerged = csu.applyDelta(activeFile.getBlockCount(), request, raf, bw, null);
			JobRegistry.getInstance().addJobBytes(jobNumber, bytesMerged);

			activeFile.setBlocks(null);
			raf.close();
			bw.close();
			fos.close();

			// Compute MD5 by opening the file
			final String md5 = FileCipher.md5Hash(tempFile);
			if (md5.equals(activeFile.getName())) { // If signatures of old and new copies match

				if (JobRegistry.getInstance().getVersionsToKeep(jobNumber) > 0) {
					if (applyPatch(activeFile.getFile(), tempFile)) {
						final long lm = adjustByTimeZoneOffset(lastModified, 1);
						activeFile.getFile().setLastModified(lm);
						new Md5Cache().storeMd5(activeFile.getFile(), md5);
					}
				} else {

					trackFileChange(activeFile.getFile(), tempFile);
					if (activeFile.getFile().delete()) {
						if (RegexUtil.createPlatformAdapter().move(tempFile, activeFile.getFile()) == false) {
							LoggingFW.log(LoggingFW.ERROR, this, "Unable to rename " + tempFile.getAbsolutePath() + " to " + activeFile.getFile() + ". Patching did not occur.");
							errorMessage = "An internal server error occurred. Check the log files on the server for details.";
						} else {
							final long lm = adjustByTimeZoneOffset(lastModified, 1);
							activeFile.getFile().setLastModified(lm);
							new Md5Cache().storeMd5(activeFile.getFile(), md5);
						}
					} else {
						LoggingFW.log(LoggingFW.ERROR, this, "Unable to " + activeFile.getFile().getAbsolutePath() + ". No patching occurred as a result of this error.");
						errorMessage = "An internal server error occurred. Check the log files on the server for details.";
					}
				}
				pruneVersions(activeFile.getFile(), JobRegistry.getInstance().getVersionsToKeep(jobNumber));
				if (mp != null) {
					mp.setLastStatus("Merging completed for: " + activeFile.getFile().getAbsolutePath());
				}
			} else {
				// Unlike finalizeMerge, a mismatch on this path deletes both copies whatever
				// RemoveFilesIfErrorWhileBM says.
				errorMessage = "An internal server error occurred. Check the log files on the server for details.";
				LoggingFW.log(LoggingFW.ERROR, this, "MD5 signature for client's file " + activeFile.getFile().getAbsolutePath() + " (" + activeFile.getName()
						+ ") does not match with the new temporary file (" + md5 + "). Will delete the file on the server, which will copy the entire file again.");
				activeFile.getFile().delete();
				tempFile.delete();
			}
		} else {
			errorMessage = "An internal server error occurred. Check the log files on the server for details.";
			LoggingFW.log(LoggingFW.WARN, this, "Unable to find an activeFile for syncToken " + syncToken);
		}
	}

	@Override
	protected final void setPayload(final String payload) {
		// The payload is kept as a thread name for getExtraInfo.
		threadName = payload;
	}

	@Override
	protected final void writePayload(final OutputStream os) {
	}
}
