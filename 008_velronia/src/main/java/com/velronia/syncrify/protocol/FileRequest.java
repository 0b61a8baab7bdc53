/*
 * Carries a request for one file, type code 20, as a fixed sequence of user ID, password, relative
 * path, file key, profile name, last modified date, size and checksum. readBody and writeBody walk
 * the same field order, so any added field must go into both at the same position. On reading, the
 * relative path is converted when the job's file separator differs from the local one; on writing,
 * null strings are replaced first.
 */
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
		// Stores the session ID and timestamp into fields inherited from AbstractFileEntry; every
		// other field stays unset until it is read from a stream or assigned.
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
		this.userId = readString(inStream);
		this.password = readString(inStream);
		this.relativePath = readString(inStream);
		this.fileKey = readString(inStream);
		this.profileName = readString(inStream);
		this.lastModified = readLong(inStream);
		this.size = readLong(inStream);
		this.checksum = readString(inStream);
		// The separator is looked up by session ID, so the job must already be known to ActiveJobs
		// when this message is read.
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
		// Each null string becomes "invalid" and a warning is logged, so writeString is never
		// handed null and the stream keeps all eight fields; lastModified and size are primitives
		// and need no such check.
		if (this.userId == null) {
			ActivityLog.log(ActivityLog.WARN, this, "User ID is null. Replaced by: invalid.");
			this.userId = "invalid"; 
		}
		if (this.password == null){
			ActivityLog.log(ActivityLog.WARN, this, "password is null. Replaced by: invalid.");
			this.password = "invalid"; 
		}
		if (this.relativePath == null) {
			ActivityLog.log(ActivityLog.WARN, this, "fileName is null. Replaced by: invalid.");
			this.relativePath = "invalid"; 
		} 
		if (this.fileKey == null){
			ActivityLog.log(ActivityLog.WARN, this, "path is null. Replaced by: invalid.");
			this.fileKey = "invalid"; 
		}
		if (this.profileName == null) {
			ActivityLog.log(ActivityLog.WARN, this, "profileName is null. Replaced by: invalid.");
			this.profileName = "invalid"; 
		} 
		if (this.checksum == null){
			ActivityLog.log(ActivityLog.WARN, this, "md5Signature is null. Replaced by: invalid.");
			this.checksum = "invalid";
		}
		writeString(outStream, this.userId);
		writeString(outStream, this.password);
		writeString(outStream, this.relativePath);
		writeString(outStream, this.fileKey);
		writeString(outStream, this.profileName);
		writeLong(outStream, this.lastModified);
		writeLong(outStream, this.size);
		writeString(outStream, this.checksum);
	}

}
