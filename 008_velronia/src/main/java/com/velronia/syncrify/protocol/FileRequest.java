package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ActiveJobs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileRequest extends AbstractFileEntry{
	
	/**
	 * Creates a new FileRequest object
	 * @param jobNumber Job number of the currently active job
	 * @param syncToken Synchronizing token.
	 */
	public FileRequest(int sessionId, long timestamp) {
		this.sessionId = sessionId;
		this.timestamp = timestamp;
	}
	
	@Override protected final String getExtraData() {
		return "";
	}
	
	@Override public final int getType() {
		return 20;
	}

	@Override protected final void readBody(InputStream inStream) throws VelroniaException, IOException {
		this.clientName = readString(inStream);
		this.basePath = readString(inStream);
		this.relativePath = readString(inStream);
		this.fileKey = readString(inStream);
		this.tag = readString(inStream);
		this.lastModified = readLong(inStream);
		this.size = readLong(inStream);
		this.checksum = readString(inStream);
		String separator = ActiveJobs.getInstance().getFileSeparator(sessionId);
		if (!FileUtils.fileSeparator.equals(separator)) {
			// The job uses a different file separator than this machine
			this.relativePath = convertSeparators(this.relativePath, 1);
		}
	}
	
	 protected final void setPayload(String name) {
		// Not supported
	}

	@Override protected final void writeBody(final OutputStream outStream) throws IOException {
		if (this.clientName == null) {
			ActivityLog.log(ActivityLog.WARN, this, "User ID is null. Replaced by: invalid.");
			this.clientName = "invalid"; 
		}
		if (this.basePath == null){
			ActivityLog.log(ActivityLog.WARN, this, "password is null. Replaced by: invalid.");
			this.basePath = "invalid"; 
		}
		if (this.relativePath == null) {
			ActivityLog.log(ActivityLog.WARN, this, "fileName is null. Replaced by: invalid.");
			this.relativePath = "invalid"; 
		} 
		if (this.fileKey == null){
			ActivityLog.log(ActivityLog.WARN, this, "path is null. Replaced by: invalid.");
			this.fileKey = "invalid"; 
		}
		if (this.tag == null) {
			ActivityLog.log(ActivityLog.WARN, this, "profileName is null. Replaced by: invalid.");
			this.tag = "invalid"; 
		} 
		if (this.checksum == null){
			ActivityLog.log(ActivityLog.WARN, this, "md5Signature is null. Replaced by: invalid.");
			this.checksum = "invalid";
		}
		writeString(outStream, this.clientName);
		writeString(outStream, this.basePath);
		writeString(outStream, this.relativePath);
		writeString(outStream, this.fileKey);
		writeString(outStream, this.tag);
		writeLong(outStream, this.lastModified);
		writeLong(outStream, this.size);
		writeString(outStream, this.checksum);
	}

}
