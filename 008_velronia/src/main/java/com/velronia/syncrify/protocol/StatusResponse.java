package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.syncrify.client.ClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class for status messages, carrying a code, a success flag and a message.
 */
public final class StatusResponse extends ProtocolMessage {
	private int code = 0;
	private boolean success;
	private String message;
	private String threadName;
	
	/**
	 * Creates an instance of {@link StatusResponse}
	 * @param jobNumber Currently active job number
	 * @param syncToken Synchronization token
	 */
	public StatusResponse(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	protected final String getExtraInfo() {
		// Same rule as in FileData: thread name with two or more threads, else the name from
		// setPayload or "".
		if (ClientConfig.getInstance().getThreadCount() >= 2)
			return Thread.currentThread().getName();
		else {
			return this.threadName==null?"":this.threadName;
		}
	}
	
	public final int getCode(){
		return this.code;
	}
	
	@Override
	public final int getOperationCode() {
		return 16;
	}

	/**
	 * @return Message that was sent along with the status
	 */
	public final String getMessage() {
		return this.message;
	}
	
	@Override protected final void readPayload(InputStream inStream) throws VelroniaException, IOException {
		this.code = readInt(inStream);
		// Success is sent as an int. Only 1 reads as true; any other value reads as false.
		this.success = readInt(inStream) == 1;
		this.message = readString(inStream);
	}
	
	@Override protected final void setPayload(final String threadName) {
		this.threadName = threadName;
	}
	
	public final void setCode(final int code) {
		this.code = code;
	}

	@Override protected final void writePayload(final OutputStream outStream) throws IOException {
		// A null message is sent as "", so the reader gets an empty string. The field stays ""
		// afterwards.
		if (this.message == null) 
			this.message = "";
		
		// Write order must match readPayload: code, success flag, message.
		writeInt(outStream, this.code);
		writeInt(outStream, this.success?1:0);
		writeString(outStream, this.message);
	}
}
