package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.logging.ActivityLog;
import com.velronia.crypto.FileUtils;
import com.velronia.syncrify.support2.ActiveJobs;
import com.velronia.syncrify.client.ClientConfig;

/**
 * An implementation of {@link AbstractFileEntry} used to send information
 * about a single file.
 */
public final class FileInfoRecord extends AbstractFileEntry {

	private String threadName;

	public FileInfoRecord(int jobId, long syncToken) {
		this.jobId = jobId;
		this.syncToken = syncToken;
	}

	@Override
	protected final String getExtraInfo() {
		if (ClientConfig.getInstance().getThreadCount() >= 2) {
			return Thread.currentThread().getName();
		}
		return (this.threadName == null)
			? ""
			: this.threadName;
	}

	@Override
	public final int getOperationCode() {
		return 2;
	}

	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		// The field order must match writeTo exactly. The password is carried in the same stream
		// as the other strings.
		this.userId = ProtocolMessage.readString(inputStream);
		this.password = ProtocolMessage.readString(inputStream);
		this.fileName = ProtocolMessage.readString(inputStream);
		this.filePath = ProtocolMessage.readString(inputStream);
		this.profileName = ProtocolMessage.readString(inputStream);
		this.fileDate = ProtocolMessage.readLong(inputStream);
		this.fileSize = ProtocolMessage.readLong(inputStream);
		this.md5Signature = ProtocolMessage.readString(inputStream);

		String fileSeparatorClient = ActiveJobs.getInstance().getFileSeparator(this.jobId);
		// When the client's separator differs from this platform's, the name is rewritten with
		// truncate mode 1 before it is used.
		if (!FileUtils.FILE_SEPARATOR.equals(fileSeparatorClient)) {
			this.fileName = ProtocolMessage.convertPathSeparators(this.fileName, 1);
		}

		if (this.fileDate < 0) {
			ActivityLog.logger.log(30000, this, "Invalid file date: " + this.fileDate + ", file size: " + this.fileSize + ", path: " + this.filePath + ", fileName: " + this.fileName);
		}
		if (this.md5Signature == null) {
			// A null MD5 is replaced by a fixed placeholder, so later comparisons never see null.
			this.md5Signature = "0000000000000000000";
			ActivityLog.logger.log(30000, this, "MD5 signature was null. File date: " + this.fileDate + ", file size: " + this.fileSize + ", path: " + this.filePath + ", fileName: " + this.fileName);
		}

		// Validation runs last, after the name and signature have been normalised.
		this.validate();
	}

	@Override
	protected final void setPayload(String source) {
		this.threadName = source;
	}

	@Override
	public final void writePayload(OutputStream outputStream) throws IOException {

		// Null strings are replaced before writing
		if (this.userId == null) {
			ActivityLog.logger.log(30000, this, "User ID is null. Replaced by: invalid.");
			this.userId = "invalid";
		}
		if (this.password == null) {
			ActivityLog.logger.log(30000, this, "password is null. Replaced by: invalid.");
			this.password = "invalid";
		}
		if (this.fileName == null) {
			ActivityLog.logger.log(30000, this, "fileName is null. Replaced by: invalid.");
			this.fileName = "invalid";
		}
		if (this.filePath == null) {
			ActivityLog.logger.log(30000, this, "path is null. Replaced by: invalid.");
			this.filePath = "invalid";
		}
		if (this.profileName == null) {
			ActivityLog.logger.log(30000, this, "profileName is null. Replaced by: invalid.");
			this.profileName = "invalid";
		}
		if (this.md5Signature == null) {
			ActivityLog.logger.log(30000, this, "md5Signature is null. Replaced by: invalid.");
			this.md5Signature = "invalid";
		}
		ProtocolMessage.writeString(outputStream, this.userId);
		ProtocolMessage.writeString(outputStream, this.password);
		ProtocolMessage.writeString(outputStream, this.fileName);
		ProtocolMessage.writeString(outputStream, this.filePath);
		ProtocolMessage.writeString(outputStream, this.profileName);
		ProtocolMessage.writeLong(outputStream, this.fileDate);
		ProtocolMessage.writeLong(outputStream, this.fileSize);
		ProtocolMessage.writeString(outputStream, this.md5Signature);

		// A negative date is still sent. It is only logged.
		if (this.fileDate < 0) {
			ActivityLog.logger.log(30000, this, "Invalid file date: " + this.fileDate + ", file size: " + this.fileSize + ", path: " + this.filePath + ", fileName: " + this.fileName);
		}

	}
}
