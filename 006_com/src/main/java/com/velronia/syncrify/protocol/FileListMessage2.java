/*
 * Holds the file entries for a job as a list of FileEntry objects. readPayload fills the list from
 * a count followed by that many action-and-path entries. writePayload sends back only the entries
 * whose action needs attention, converting path separators when the client's separator differs
 * from the server's.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.backupsupport.JobRegistry;
import com.velronia.syncrify.backupsupport.JobStatistics;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to hold a list of files, with both path and names.
 */
public final class FileListMessage2 extends ProtocolMessage {

	private List fileEntries;
	/**
	 * Set to the scratch file created in readPayload, which that method deletes again before it
	 * returns.
	 */
	private File tempFile;
	
	public FileListMessage2(int jobNumber, long ts) {
		super(jobNumber, ts);
		this.fileEntries = new ArrayList(1000);
		this.tempFile = null;
	}

	public final List getFileEntries() {
		return fileEntries;
	}

	protected final String getExtraInfo() {
		return "";
	}

	public final int getOperationCode() {
		return 23;
	}

	protected final void readPayload(InputStream is) throws IOException {

		// A count of zero or less leaves the loop unrun and the list empty.
		int size = readInt(is);

		tempFile = File.createTempFile("flist", null);

		DataOutputStream dos =  new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
		
		for (int i = 0; i<size; i++) {
			FileEntry fr = new FileEntry();
			fr.readFrom(is);
			fileEntries.add(fr);
			
			// Each entry is also written to the scratch file as an action|path line.
			fr.writeTo(dos);
		}
		
		dos.flush();
		dos.close();
		
		// delete temp File
		if (!tempFile.delete()) {
			Logger2.log(Logger2.WARN, this, "Unable to delete a temporary file: " + tempFile.getAbsolutePath());
		}
		
	}

	protected final void setPayload(String opts) {
	}

	protected final void writePayload(OutputStream os) throws IOException {
		
		// Write only those that require some kind of action
		int total = 0;
		// The count must be written before the entries, so actionable entries (action other than 0
		// or 1) are counted first. For actions 1, 2, 0, 3 the total is 2.
		for (int i = 0; i< fileEntries.size(); i++) {
			if (((FileEntry) fileEntries.get(i)).isActionable()) {
				total++;
			}
		}
		
		writeInt(os, total);
		
		boolean performConversion;
		String clientSeparator = JobRegistry.getInstance().getFileSeparator(jobNumber); 		
		performConversion = !CommonUtils.FILE_SEPARATOR.equals(clientSeparator);
		
		int j=0;
		
		JobStatistics js = JobRegistry.getInstance().getJob(this.jobNumber);
		js.setStatus("Preparing to send action results back to client. Total files: " + this.fileEntries.size());
		
		for (int i = 0; i<this.fileEntries.size(); i++) {
			if (((FileEntry) fileEntries.get(i)).isActionable()) {
				// If modified, or new file on client
				((FileEntry) fileEntries.get(i)).writeEntry(os, performConversion);
			}
			
			// Status is refreshed on every 500th entry, starting with entry 0, which is reported
			// as 1 of N.
			if (i % 500 == 0) {
				js.setStatus("Sending action results to client. " + (i + 1) + " of " + this.fileEntries.size() + " sent.");
			}
		}
		
		Logger2.log(Logger2.DEBUG, "SingleFolderInitialResponseS2C", j + " files sent back to client. job#: " + jobNumber);
	}
}
