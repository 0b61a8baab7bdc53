/*
 * Extends BackupSummaryRequest, operation code 26, by putting a reserved string, the user name,
 * the profile name and the start time in front of the parent's payload. readPayload and
 * writePayload handle these four fields in the same order and then hand over to the superclass, so
 * the parent's data always follows them on the stream.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ClientBackupLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Transfers backup summary files together with the user name, profile name and
 * start time of the backup. Each received summary file is written to the
 * backup log and then deleted.
 */
public final class SummaryFileTransfer extends BackupSummaryRequest {
	private String profileName;
	private String userName;
	private long startTime;
	
	public SummaryFileTransfer(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override public final int getOperationCode() {
		return 26;
	}
	
	@Override protected final void processSummaryFiles(List files){
		// Any number of files is processed; a count other than one only logs a warning. Each file
		// is logged with a duration of now minus startTime, so a start 90000 ms ago gives 90000,
		// and is deleted once logged.
		if (files.size() != 1){
			ActivityLog.log(ActivityLog.WARN, this, "Summary file is not one. Total files: "+files.size());
		}
		for (int i=0; i<files.size(); i++){
			File summaryFile = new File((String)files.get(i));
			ClientBackupLog.getInstance().writeBackupLog(summaryFile, this.userName, this.profileName, System.currentTimeMillis() - this.startTime);
			summaryFile.delete();
		}
	}
	
	@Override protected final void readPayload(InputStream inStream) throws VelroniaException, IOException {
		// Reads and discards the reserved string that writePayload fills with a fixed placeholder,
		// keeping the following fields aligned.
		readString(inStream); // Reserved field, not used
		this.userName = readString(inStream);
		this.profileName = readString(inStream);
		this.startTime = readLong(inStream);
		super.readPayload(inStream);
	}

	public final void setStartTime(long startTime){
		this.startTime = startTime;
	}

	public final void setProfileName(final String profileName){
		this.profileName = profileName;
	}

	public final void setUserName(final String userName){
		this.userName = userName;
	}
	
	@Override protected final void writePayload(OutputStream outStream) throws IOException {
		writeString(outStream, "Furture data");
		writeString(outStream, this.userName);
		writeString(outStream, this.profileName);
		writeLong(outStream, this.startTime);
		super.writePayload(outStream);
	}
}
