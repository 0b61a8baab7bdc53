/*
 * Merges a delta sent by the client into the server's copy of a file. readPayload finds the job's
 * active file and reads the file date, then applies the incoming delta against the existing file
 * into a temporary ".merge" file and computes that file's MD5. It then replaces the server file in
 * one of two ways: directly, or through applyPatch, which first writes a numbered version of the
 * old contents. deleteOldVersions then trims those versions to the count kept for the job, and the
 * job holder from ActiveJobs.removeJob gets status text along the way.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.DigestUtils;
import com.velronia.commons.exception.VelroniaException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;
import com.velronia.logging.ActivityLog;
import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.syncrify.support2.ActiveJobs;
import com.velronia.syncrify.support2.ChunkFile;
import com.velronia.syncrify.support2.JobDataHolder;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.support2.Md5Cache;
import com.velronia.syncrify.cache.DevMachineCheck;
import com.velronia.syncrify.support2.VersionFile;
import com.velronia.syncrify.support2.VersionFileLister;

/**
 * Receives a delta from the client and merges it into the server copy of the
 * file.
 */
public final class DeltaUploadCommand extends ProtocolMessage {

	/**
	 * Holds the text given to setPayload. getExtraInfo returns it only when fewer than two client
	 * threads are configured.
	 */
	private String threadName;

	public DeltaUploadCommand(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	/*
	 * Applies the patch in deltaFile to destinationFile. A version of the
	 * destination file is created first, then deltaFile is renamed to
	 * destinationFile.
	 */
	private boolean applyPatch(File destinationFile, File deltaFile) {
		boolean patchingSucceeded = false;

		RsyncEngine delta = new RsyncEngine();
		// One block size, derived from both file lengths, is passed to computeChecksums,
		// findMatches and writeDelta so that all three split the files on the same boundaries.
		int blockSize = RsyncEngine.computeBlockSize(deltaFile.length(), destinationFile.length());
		try {
			BlockSignature[] signatures = delta.computeChecksums(deltaFile, blockSize);
			Map signatureMap = delta.indexByWeakChecksum(signatures);
			RsyncEngine.resetMatches(signatureMap);
			List missingBlocks = RsyncEngine.flattenMatches(signatureMap, (byte) 3);

			// Matches the existing destination contents against the signature map built from the
			// merged file; writeDelta then uses that map and the missingBlocks list to produce the
			// version file.
			delta.findMatches(destinationFile, signatureMap, blockSize, null, signatures.length, false, true);

			// create new version of the destination file
			File versionFile = nextNumberedFile(destinationFile, blockSize);
			delta.writeDelta(destinationFile, versionFile, signatureMap, missingBlocks, blockSize, null);
			versionFile.setLastModified(destinationFile.lastModified());

			trackFileChange(destinationFile, deltaFile);
			// The version file is written before the old copy is deleted. If the delete fails,
			// nothing is renamed, the method returns false and deltaFile is left in place.
			if (!destinationFile.delete()) {
				ActivityLog.logger.log(ActivityLog.ERROR, this, "Unable to delete older copy of " + destinationFile + ". No patching occurred as a result of this error.");
			} else {
				if (!GenericUtils.renameFile(deltaFile, destinationFile)) {
					ActivityLog.logger.log(ActivityLog.ERROR, this, "Unable to rename " + deltaFile.getAbsolutePath() + " to " + destinationFile.getAbsolutePath() + ". Patching did not occur while creating versions.");
				} else {
					patchingSucceeded = true;
				}
			}

		} catch (IOException ioex) {
			// An IOException from any step is only logged, and the method returns false.
			ActivityLog.logger.log(ActivityLog.ERROR, this, ioex.getMessage());
		}
		return patchingSucceeded;
	}

	/*
	 * Deletes the versions beyond maxNumberOfVersion
	 */
	private static void deleteOldVersions(File destinationFile, int maxNumberOfVersion) {
		VersionFileLister versionFileLister = new VersionFileLister();
		List files = versionFileLister.listVersionFiles(destinationFile);
		// Nothing is deleted unless the list holds at least the limit. Entries from index
		// maxNumberOfVersion on are deleted, so a limit of 3 with 5 listed versions removes the
		// entries at indexes 3 and 4.
		if (files.size() < maxNumberOfVersion) {
			return;
		}
		for (int i=maxNumberOfVersion; i < files.size(); i++) {
			VersionFile versionFile = (VersionFile)files.get(i);
			File file = versionFile.getVersionFileFor(destinationFile);
			file.delete();
		}
	}

	@Override
	protected final String getExtraInfo() {
		if (ClientConfig.getInstance().getThreadCount() >= 2) {
			return Thread.currentThread().getName();
		}
		return (threadName == null)?"":threadName;
	}

	@Override
	public final int getOperationCode() {
		return 6;
	}

	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {

		DevMachineCheck.getInstance().isEnabled(2);
		this.checkJobExists();

		ActiveJobs jobs = ActiveJobs.getInstance();

		File file = null;
		// Looks up the file being synced by job number, field 0 (default "T0") and sync token.
		// When no active file is found, the method returns after a warning without reading the
		// rest of the stream.
		ChunkFile activeFile = jobs.getActiveFile(this.jobNumber, getFieldOrDefault(0, "T0"), this.syncToken, true);

		if (activeFile != null) {
			file = activeFile.getFile();
			ActivityLog.logger.log(ActivityLog.DEBUG, "DeltaFromClientToServer", "Merging server file in single attempt.");
		} else {
			ActivityLog.logger.log(ActivityLog.WARN, this, "Unable to find an activeFile for syncToken " + this.syncToken);
			return;
		}

		JobDataHolder jobDataHolder = ActiveJobs.getInstance().removeJob(this.jobNumber);
		if (jobDataHolder != null) {
			jobDataHolder.setStatus("Receiving delta blocks for " + file.getAbsolutePath());
		}

		// Temporary file that receives the merged contents
		File tempFile = null;
		// The property defaults to "true", which puts the merge file under TempFileManager.
		// Otherwise it goes next to the server file: with sync token 1700 it is "1700.merge" in
		// the file's directory.
		if (System.getProperty("use.temp.dir.for.tmp", "true").equalsIgnoreCase("true")) {
			tempFile = TempFileManager.getInstance().getNamedTempFile(this.syncToken + ".merge", false);
		} else {
			tempFile = new File(file.getParent(), this.syncToken + ".merge");
		}
		// Disk space is checked before the temp file is opened for writing.
		checkDiskSpace(tempFile, true);

		RandomAccessFile original = new RandomAccessFile(file, "r");
		FileOutputStream fos = new FileOutputStream(tempFile);
		BufferedOutputStream bos = new BufferedOutputStream(fos);

		RsyncEngine delta = new RsyncEngine();
		// The file date comes before the delta data on the stream, so it must be read before
		// applyDelta consumes the rest.
		long date = readLong(inputStream);
		
		activeFile.getChunks();

		long deltaBytes;
		try {
			// Rebuilds the new contents from the delta on the stream and the original file,
			// writing them through the buffered stream. The returned value is passed to
			// ActiveJobs.setSyncToken.
			deltaBytes = delta.applyDelta(0, inputStream, original, bos, null);
		} catch (VelroniaException e) {
			throw new VelroniaException(e.getMessage(), e);
		}

		ActiveJobs.getInstance().setSyncToken(this.jobNumber, deltaBytes);
		activeFile.setChunks(null);

		// Close source file and both destination streams
		original.close();
		// The buffered stream is closed before the MD5 is computed, so its buffer is flushed into
		// tempFile first.
		bos.close();
		fos.close();

		// Compare the MD5 of the merged file before it replaces the original
		String md5;
		try {
			md5 = DigestUtils.computeMd5(tempFile);
		} catch (VelroniaException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
		String allegedMd5 = null;
		if (!md5.equals(allegedMd5)) {
			ActivityLog.logger.log(ActivityLog.ERROR, this, "MD5 signature for client's file " + file.getAbsolutePath() + " (" + allegedMd5 + ") does not match with the new temporary file (" + md5 + "). Will delete the file on the server, which will copy the entire file again.");

			file.delete();
			tempFile.delete();
			return;
		}

		// When versions are kept, applyPatch saves the old contents as a version before the swap.
		// Otherwise the server file is replaced directly.
		if (ActiveJobs.getInstance().getVersionsToKeep(this.jobNumber) > 0) {
			if (applyPatch(file, tempFile)) {
				// tempFile no longer exists at this point, so the signature
				// computed above is stored
				file.setLastModified(adjustByTimeZoneOffset(date, 1));
				new Md5Cache().storeSignature(file, md5);
			}

		} else {
			// The direct path deletes the server file first and renames the temp file only after
			// that succeeds, so a failed delete leaves the old file untouched.
			trackFileChange(file, tempFile);
			if (!file.delete()) {
				ActivityLog.logger.log(ActivityLog.ERROR, this, "Unable to " + file.getAbsolutePath() + ". No patching occurred as a result of this error.");
			} else {
				if (!GenericUtils.renameFile(tempFile, file)) {
					ActivityLog.logger.log(ActivityLog.ERROR, this, "Unable to rename " + tempFile.getAbsolutePath() + " to " + file + ". Patching did not occur.");
				} else {
					file.setLastModified(adjustByTimeZoneOffset(date, 1));
					new Md5Cache().storeSignature(file, md5);
				}
			}
		}
		
		// Runs after either branch, trimming versions to the job's configured count.
		deleteOldVersions(file, ActiveJobs.getInstance().getVersionsToKeep(this.jobNumber));

		if (jobDataHolder != null) {
			jobDataHolder.setStatus("Merging completed for: " + file.getAbsolutePath());
		}
	}

	@Override
	protected final void setPayload(String source) {
		this.threadName = source;
	}

	@Override
	protected final void writePayload(OutputStream outputStream) {
	}
}
