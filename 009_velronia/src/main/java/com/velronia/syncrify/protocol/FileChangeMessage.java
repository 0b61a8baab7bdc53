/*
 * Carries a file's status, timestamp and content as operation 14. writePayload sends status,
 * timestamp, a length and then the temp file's bytes, or length 0 with no bytes when there is no
 * file. readPayload reads the fields back in the same order and saves any bytes to a new temp
 * file.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public final class FileChangeMessage extends ProtocolMessage {

	private int status = 0;
	private File tempFile;
	private long timestamp;
	private long fileLength;

	public FileChangeMessage(int xJobNumber, long syncToken) {
		super(xJobNumber, syncToken);
	}

	protected final String getExtraInfo() {
		return "";
	}

	public final int getOperationCode() {
		return 14;
	}

	public final void writeStatus(OutputStream xOutput, int xStatus, String xExtraInfo) {}

	public final void process(HttpServletRequest request, InputStream fromClient, OutputStream toClient) {
	}

	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		status = readInt(in);
		timestamp = readLong(in);
		fileLength = readLong(in);
		
		// A copy that fails or stops short of fileLength is deleted, and tempFile ends null, so
		// readers never see partial content.
		if ( fileLength > 0 ) {
			tempFile = TempFileManager.getInstance().createTempFile("sync");
			if ( GenericUtils.writeStreamToFile(tempFile, fileLength, in) == false ) {
				LoggingFW.log(40000, this, "Unable to download file changes from the server to the local machine.");
				tempFile.delete();
			} else if ( tempFile.length() != fileLength ) {
				LoggingFW.log(40000, this, "Restoration ended prematurely.");
				tempFile.delete();
			} else {
				return;
			}
		}
		
		tempFile = null;
	}
	
	public final void setTempFile(File xTempfile) {
		this.tempFile = xTempfile;
	}

	protected final void setPayload(String xExtraInfo) {
	}

	public final void setTimestamp(long timestamp) {
		// Direction 2 adds the job's time zone offset, so an offset of 3600000 turns 1000 into
		// 3601000.
		this.timestamp = adjustByTimeZoneOffset(timestamp, 2);
	}

	public final void setStatus(int xStatus) {
		this.status = xStatus;
	}

	protected final void writePayload(OutputStream os) throws IOException {
		writeInt(os, status);
		writeLong(os, timestamp);
		if ( tempFile != null && tempFile.exists() ) {
			writeLong(os, tempFile.length());  		      // Length of the data that follows
			GenericUtils.copyFileBytes(tempFile, os);
		} else {
			writeLong(os, 0);
		}
	}

}
