package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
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
	public FileRequest(int jobNumber, long syncToken) {
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}
	
	@Override protected final String getExtraInfo() {
		return "";
	}
	
	@Override public final int getOperationCode() {
		return 20;
	}

	@Override protected final void readPayload(InputStream inStream) throws VelroniaException, IOException {
		this.userId = readString(inStream);
		this.password = readString(inStream);
		this.fileName = readString(inStream);
		this.path = readString(inStream);
		this.profileName = readString(inStream);
		this.lastModified = readLong(inStream);
		this.fileSize = readLong(inStream);
		this.md5Signature = readString(inStream);
		String separator = ActiveJobs.getInstance().getFileSeparator(jobNumber);
		if (!CommonUtils.FILE_SEPARATOR.equals(separator)) {
			// The job uses a different file separator than this machine
			this.fileName = convertPathSeparators(this.fileName, 1);
		}
	}
	
	@Override protected final void setPayload(String name) {
		// Not supported
	}

	@Override protected final void writePayload(final OutputStream outStream) throws IOException {
		if (this.userId == null) {
			ActivityLog.log(30000, this, "User ID is null. Replaced by: invalid.");
			this.userId = "invalid"; 
		}
		if (this.password == null){
			ActivityLog.log(30000, this, "password is null. Replaced by: invalid.");
			this.password = "invalid"; 
		}
		if (this.fileName == null) {
			ActivityLog.log(30000, this, "fileName is null. Replaced by: invalid.");
			this.fileName = "invalid"; 
		} 
		if (this.path == null){
			ActivityLog.log(30000, this, "path is null. Replaced by: invalid.");
			this.path = "invalid"; 
		}
		if (this.profileName == null) {
			ActivityLog.log(30000, this, "profileName is null. Replaced by: invalid.");
			this.profileName = "invalid"; 
		} 
		if (this.md5Signature == null){
			ActivityLog.log(30000, this, "md5Signature is null. Replaced by: invalid.");
			this.md5Signature = "invalid";
		}
		writeString(outStream, this.userId);
		writeString(outStream, this.password);
		writeString(outStream, this.fileName);
		writeString(outStream, this.path);
		writeString(outStream, this.profileName);
		writeLong(outStream, this.lastModified);
		writeLong(outStream, this.fileSize);
		writeString(outStream, this.md5Signature);
	}

}
