package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Reply to FolderDeleteRequest: a deleted flag plus the marker's timestamp.
 */
public final class FolderDeleteResponse extends ProtocolMessage {

	private long deletedTime;
	private boolean isFolderDeleted;
	
	public FolderDeleteResponse(int jobNumber) {
		super(jobNumber, 0L);
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	/**
	 * Operation code of this protocol message.
	 */
	@Override
	public final int getOperationCode() 
	{
		return 28;
	}

	/**
	 * Transaction status is not written here. The status will be sent to the client
	 * as a response.
	 */
	@Override
	public final void writeStatus(OutputStream emptyOut, int statusCode, String message) 
	{
		// Do nothing
	}

	@Override
	public final void process(HttpServletRequest request, InputStream in, OutputStream out) {
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		// The flag travels as an int, where only 1 means true. Field order must match
		// writePayload.
		isFolderDeleted = readInt(in) == 1;
		deletedTime = readLong(in);
	}

	public final void setFolderDeleted(boolean isFolderDeleted) {
		this.isFolderDeleted = isFolderDeleted;
	}

	public final boolean isFolderDeleted() {
		return isFolderDeleted;
	}

	/**
	 * This message does not support "thread name"
	 */
	@Override
	protected final void setPayload(String threadName) {
	}
	
	public final void setDeletedTime(long deletedTime) {
		this.deletedTime = deletedTime; 
	}

	public final long getDeletedTime() {
		return deletedTime;
	}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		// deletedTime is written even when the folder is not deleted, and then it is 0.
		writeInt(out, isFolderDeleted ? 1 : 0);
		writeLong(out, deletedTime);
	}
}
