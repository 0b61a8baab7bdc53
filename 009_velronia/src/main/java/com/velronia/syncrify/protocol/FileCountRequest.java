/*
 * Records how many files a client has targeted for a job. readPayload fills the count and a flags
 * value from the stream, and writePayload sends them in the same order. process stores both on the
 * job's holder if the job has not expired, and replies "OK" either way.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * The client sends the total number of files that it has targeted for backup.
 */
public final class FileCountRequest extends ProtocolMessage {
	/**
	 * Read as a long from the wire, but the job holder takes an int, so process clamps it.
	 */
	private long  fileCount;
	private int   flags;
  
	public FileCountRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	protected final String getExtraInfo() {		
		return "";
	}
	
	@Override
	public final int getOperationCode() {
		return 24;
	}
	
	@Override
	public final void writeStatus(OutputStream outputStream, int statusType, String statusMessage) {
		//Not being used.
	}
	
	@Override
	public final void process(HttpServletRequest request, InputStream inputStream,
			OutputStream outputStream) throws IOException {
		JobDataHolder jdh = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
		if (jdh != null) {
			jdh.setTopLevelIndex(flags);
			// Clamping avoids the wrap from a cast: 3,000,000,000 cast to int would give
			// -1,294,967,296.
			if (fileCount > Integer.MAX_VALUE) {
				LoggingFW.log(LoggingFW.WARN, this, "Number of files on client is greater than Integer.MAX_VALUE. It is " + fileCount);
				jdh.setTotalFiles(Integer.MAX_VALUE);
			} else {
				LoggingFW.log(LoggingFW.DEBUG, this, 
						"Total files on the client for this run: " + fileCount 
						+ ", Job number: " + jobNumber);
				jdh.setTotalFiles((int) fileCount);				
			}			    				
		} else {
			LoggingFW.log(LoggingFW.WARN, this, 
						"Unable to find job number: " + jobNumber + " in the system. " 
						+ "Cannot update total file count." );			
		}

		// Sent whether or not the job was found, with sync token 0, so the client never sees an
		// error here.
		StringResponse sr = new StringResponse(jobNumber, 0);
		sr.setMessage("OK");
		sr.send(outputStream);
	}
	
	/**
	 * Reads the total number of files that need to be transferred.
	 */
	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		fileCount = readLong(inputStream);
		// Must stay in the order writePayload uses: the long count, then the int flags.
		flags	  = readInt(inputStream);
	}
	
	@Override
	protected final void setPayload(String payload) {
		//Not being used.
	}
	
	/**
	 * Sends the total number of files along with the flags.
	 */
	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		writeLong(outputStream, fileCount);
		writeInt(outputStream, flags);
	}
}
