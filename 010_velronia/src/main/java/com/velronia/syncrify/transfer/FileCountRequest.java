package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.Job;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This request sets the total number of files and directories on the client for the running job.
 */
public final class FileCountRequest extends ProtocolMessage {

	/**
	 * Sent as a long but stored by the job as an int; see the clamping in handle.
	 */
	private long fileCount;
	private int directoryCount;
	
	/**
	 * Constructor
	 */
	public FileCountRequest(final int jobNumber, final long syncToken) {
		super(jobNumber, syncToken);
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getPayload()
	 */
	@Override
	protected final String getPayload() {
		return "";
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getProtocolId()
	 */
	@Override
	public final int getProtocolId() {
		return 24;
	}

	/**
	 * Does nothing
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeResponse(java.io.OutputStream, int, java.lang.String)
	 */
	@Override
	public final void writeResponse(final OutputStream os, final int status, final String thr) {
	}

	/**
	 * Sets the total number of files on the client that is to be synchronized with the
	 * server.
	 *
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#handle(HttpServletRequest, InputStream, OutputStream)
	 */
	@Override
	public final void handle(final HttpServletRequest hsr, final InputStream is, final OutputStream os) {
		
		// Set the running job information, such as the total number of files
		Job job = ActiveFileHolders.getInstance().getJob(super.jobNumber);
		if (job != null) {
			job.setDirectoryCount(directoryCount);
			
			// Counts above Integer.MAX_VALUE are clamped, not cast, because the cast keeps only
			// the low 32 bits: 2^32 + 5 would become 5.
			if (fileCount > Integer.MAX_VALUE) {
				LoggingFW.log(30000, this, "Number of files on client is greater than Integer.MAX_VALUE. It is " + fileCount);
				job.setFileCount(Integer.MAX_VALUE);				
			} else {
				LoggingFW.log(10000, this, "Total files on the client for this run: " + fileCount + ", Job number: " + super.jobNumber);
				job.setFileCount((int)fileCount);
			}
		} else {
			LoggingFW.log(30000, this, "Unable to find job number: " + super.jobNumber + " in the system. Cannot update total file count.");
		}
		
		// The reply is written even when the job is unknown, so the client always receives OK.
		StringResponse sr = new StringResponse(super.jobNumber, 0);
		sr.parseFileNumber("OK");
		sr.writeHeader(os);
	}

	/** 
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#readBody(java.io.InputStream)
	 */
	@Override
	protected final void readBody(final InputStream is) throws VelroniaException, IOException {
		// Order must match writeBody: long file count, then int directory count.
		this.fileCount = readLong(is);
		this.directoryCount = readInt(is);
	}

	/**
	 * Does nothing.
	 * @param thr The thread name
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#setPayload(java.lang.String)
	 */
	@Override
	protected final void setPayload(final String thr) {
	}

	/** 
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeBody(java.io.OutputStream)
	 */
	@Override
	protected final void writeBody(final OutputStream os) {
		writeLong(os, fileCount);
		writeInt(os, directoryCount);
	}
}
