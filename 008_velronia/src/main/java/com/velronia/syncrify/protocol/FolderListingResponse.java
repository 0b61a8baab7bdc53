/*
 * Carries the server's per-folder results, operation code 23: a count, an optional folder status,
 * then FileStatusEntry records. readPayload reads every entry into the list and also copies each
 * one into a temporary file, which is deleted at the end, with a failed delete only logged.
 * writePayload sends only the entries marked changed and reports progress through the job holder
 * returned by ActiveJobs.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.support2.ActiveJobs;
import com.velronia.syncrify.support2.JobDataHolder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class FolderListingResponse extends ProtocolMessage {
	private List entries;
	private File tempFile;
	private int folderStatus = 0;
	
	public FolderListingResponse(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
		// Starts with room for 1000 entries and grows past that as needed.
		this.entries = new ArrayList(1000);
		this.tempFile = null;
	}

	/**
	 * @return List of {@link FileStatusEntry}
	 */
	public final List getEntries() {
		return this.entries;
	}
	
	/**
	 * @return The status for the folder sent by the server, or -1 for older protocol versions
	 */
	public final int getFolderStatus() {
		return this.folderStatus;
	}
	
	@Override protected final String getExtraInfo() {
		return "";
	}
	
	@Override public final int getOperationCode() {
		return 23;
	}
	
	@Override protected final void readPayload(InputStream inStream)
			throws IOException {
		int count = readInt(inStream);
		// The folder status is present on the stream only for client version 744 or higher; for
		// older versions it is set to -1, which getFolderStatus reports.
		if (this.clientVersion >= 744) {
			this.folderStatus = readInt(inStream);
			ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialResponseS2C", "Just read: "+this.folderStatus+" for folderStatus");
		} else {
			this.folderStatus = -1;
		}
		this.tempFile = TempFileManager.getInstance().newTempFile("flist");
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.tempFile)));
		for (int i=0; i<count; i++) {
			FileStatusEntry entry = new FileStatusEntry();
			entry.readFrom(inStream);
			this.entries.add(entry);
			entry.writeUtfTo(dos);
		}
		dos.flush();
		dos.close();
		boolean result = this.tempFile.delete();
		if (!result) {
			ActivityLog.log(ActivityLog.WARN, this, "Unable to delete a temporary file: "+this.tempFile.getAbsolutePath());
		}
	}

	@Override protected final void setPayload(final String name) {
	}
	
	@Override protected final void writePayload(OutputStream outStream)
			throws IOException {
		// The count is taken in a first pass so it can precede the entries; it must equal the
		// number written by the loop below, and both passes use isChanged.
		int count = 0;
		for (int i=0; i<this.entries.size(); i++) {
			if (((FileStatusEntry)this.entries.get(i)).isChanged()) {
				count = count + 1;
			}
		}
		writeInt(outStream, count);
		// The status int is written only for the values 1 and 2; a status of 0 is logged as an
		// error, and neither 0 nor any other value is written.
		if (this.folderStatus == 0) {
			ActivityLog.log(ActivityLog.ERROR, this, "folderStatus is set to FSTAT_UNKNOWN");
		} else if (this.folderStatus == 2 || this.folderStatus == 1) {
			writeInt(outStream, this.folderStatus);
		}
		
		String separator = ActiveJobs.getInstance().getFileSeparator(this.jobNumber); // Get this before acquiring a job object
		// True when the job's separator differs from CommonUtils.FILE_SEPARATOR; each entry's
		// writeTo receives it to decide on path conversion.
		boolean needClientServerConversion = !CommonUtils.FILE_SEPARATOR.equals(separator);
		JobDataHolder jobObj = ActiveJobs.getInstance().removeJob(this.jobNumber);
		// A null job holder only disables the status updates; the entries are still written.
		if (jobObj == null) {
			ActivityLog.log(ActivityLog.ERROR, this, "Job number: "+this.jobNumber + ", not found in server's memory. "+ActiveJobs.getInstance().describeActiveJobs());
		}
		
		if (jobObj != null) {
			jobObj.setStatus("Preparing to send action results back to client. Total files: "+this.entries.size());
		}
		// Write the entries back to the client. Write only those, whose status has changed.
		for (int i=0; i<this.entries.size(); i++) {
			if (((FileStatusEntry)this.entries.get(i)).isChanged()) {
				((FileStatusEntry)this.entries.get(i)).writeTo(outStream, needClientServerConversion);
			}
			// Progress is posted at i = 0, 500, 1000 and so on, showing i+1, so the texts read "1
			// of N", "501 of N"; unchanged entries are counted in i as well.
			if (i%500 == 0 && jobObj != null) {
				jobObj.setStatus("Sending action results to client. "+(i+1)+" of "+this.entries.size()+" sent.");
			}
		}
		ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialResponseS2C", ""+count+" files sent back to client. "+"job#: "+this.jobNumber);
	}
}
