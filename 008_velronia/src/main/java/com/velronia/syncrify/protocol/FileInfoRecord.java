/*
 * Carries the user, password, relative path, key, profile name, date, size and checksum of one
 * file. readBody and writeBody handle these fields in the same fixed order. On reading, path
 * separators are converted when the client's separator differs from this side's, a null checksum
 * is replaced, and the job is checked for expiry. On writing, null strings are replaced with
 * "invalid" first.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.logging.ActivityLog;
import com.velronia.crypto.FileUtils;
import com.velronia.syncrify.support2.ActiveJobs;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.cache.JobRegistry;

/**
 * An implementation of {@link AbstractFileEntry} used to send information
 * about a single file.
 */
public final class FileInfoRecord extends AbstractFileEntry {

	/**
	 * Holds the text from setPayload. getExtraData returns it only when fewer than two client
	 * threads are configured.
	 */
	private String threadName;

	public FileInfoRecord(int sessionId, long timestamp) {
		this.sessionId = sessionId;
		this.timestamp = timestamp;
	}

	@Override
	protected final String getExtraData() {
		if (ClientConfig.getInstance().getThreadCount() >= 2) {
			return Thread.currentThread().getName();
		}
		return (this.threadName == null)
			? ""
			: this.threadName;
	}

	@Override
	public final int getType() {
		return 2;
	}

	/**
	 * Field order must match writeBody exactly, since each value is read positionally from the
	 * stream.
	 */
	@Override
	protected final void readBody(InputStream inputStream) throws VelroniaException, IOException {
		this.userId = readString(inputStream);
		this.password = readString(inputStream);
		this.relativePath = readString(inputStream);
		this.fileKey = readString(inputStream);
		this.profileName = readString(inputStream);
		this.lastModified = readLong(inputStream);
		this.size = readLong(inputStream);
		this.checksum = readString(inputStream);

		// The client's separator is looked up by session ID. Only a mismatch with
		// FileUtils.fileSeparator triggers conversion of relativePath.
		String fileSeparatorClient = ActiveJobs.getInstance().getFileSeparator(this.sessionId);
		if (!FileUtils.fileSeparator.equals(fileSeparatorClient)) {
			this.relativePath = convertSeparators(this.relativePath, 1);
		}

		// A negative date is only logged; reading continues and the value is kept.
		if (this.lastModified < 0) {
			ActivityLog.logger.log(ActivityLog.WARN, this, "Invalid file date: " + this.lastModified + ", file size: " + this.size + ", path: " + this.fileKey + ", fileName: " + this.relativePath);
		}
		if (this.checksum == null) {
			this.checksum = "0000000000000000000";
			ActivityLog.logger.log(ActivityLog.WARN, this, "MD5 signature was null. File date: " + this.lastModified + ", file size: " + this.size + ", path: " + this.fileKey + ", fileName: " + this.relativePath);
		}

		// Validation runs after all fields are read, so the stream has already been consumed when
		// it throws.
		this.validate();
	}

	
	/**
	 * Makes sure that the job this entry belongs to is still in memory.
	 */
	private void validate() throws VelroniaException {
		// Throws VelroniaException with code 3 when the session's job is unknown or expired.
		if (JobRegistry.getInstance().getJobIfNotExpired(this.sessionId) == null) {
			throw new VelroniaException("Invalid job number provided. ", 3);
		}
	}

	protected final void setPayload(String source) {
		this.threadName = source;
	}

	@Override
	public final void writeBody(OutputStream outputStream) throws IOException {

		// Null strings are replaced before writing
		if (this.userId == null) {
			ActivityLog.logger.log(ActivityLog.WARN, this, "User ID is null. Replaced by: invalid.");
			this.userId = "invalid";
		}
		if (this.password == null) {
			ActivityLog.logger.log(ActivityLog.WARN, this, "password is null. Replaced by: invalid.");
			this.password = "invalid";
		}
		if (this.relativePath == null) {
			ActivityLog.logger.log(ActivityLog.WARN, this, "fileName is null. Replaced by: invalid.");
			this.relativePath = "invalid";
		}
		if (this.fileKey == null) {
			ActivityLog.logger.log(ActivityLog.WARN, this, "path is null. Replaced by: invalid.");
			this.fileKey = "invalid";
		}
		if (this.profileName == null) {
			ActivityLog.logger.log(ActivityLog.WARN, this, "profileName is null. Replaced by: invalid.");
			this.profileName = "invalid";
		}
		if (this.checksum == null) {
			ActivityLog.logger.log(ActivityLog.WARN, this, "md5Signature is null. Replaced by: invalid.");
			this.checksum = "invalid";
		}
		writeString(outputStream, this.userId);
		writeString(outputStream, this.password);
		writeString(outputStream, this.relativePath);
		writeString(outputStream, this.fileKey);
		writeString(outputStream, this.profileName);
		writeLong(outputStream, this.lastModified);
		writeLong(outputStream, this.size);
		writeString(outputStream, this.checksum);

		// The date check runs after the fields are written and only logs; the negative value is
		// still sent.
		if (this.lastModified < 0) {
			ActivityLog.logger.log(ActivityLog.WARN, this, "Invalid file date: " + this.lastModified + ", file size: " + this.size + ", path: " + this.fileKey + ", fileName: " + this.relativePath);
		}

	}
}
