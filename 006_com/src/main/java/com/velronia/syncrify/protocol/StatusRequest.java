/*
 * Carries a status code, an enabled flag and a message. writePayload sends the status, then 1 or 0
 * for enabled, then the message, and readPayload reads them back in that order. A null message is
 * replaced by an empty string before sending, and enabled is set only from incoming data.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.syncrify.client.ClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StatusRequest extends ProtocolMessage {

	private int status;
	private String threadName;
	private String message;

	private boolean enabled;
	
	public StatusRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);  
		this.status = 0;
	}

	/**
	 * With two or more client threads the current thread's name is used; otherwise it is the name
	 * passed to setPayload, or an empty string when none was set.
	 */
	@Override
	protected final String getExtraInfo() {

		if (ClientConfig.getInstance().getThreadCount()>= 2) {
			return Thread.currentThread().getName();
		}
		
		return (threadName == null) ? "" : threadName;
	}

	public final int getStatus() {
		return status;
	}
	
	@Override
	public final int getOperationCode() {
		return 16;
	}

	public final String getMessage() {
		return message;
	}
	
	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {

		this.status = readInt(in);
		int iEnabled = readInt(in); 
		// Only exactly 1 counts as enabled; 0, 2 or -1 all read as false.
		this.enabled = (iEnabled == 1);
		this.message = readString(in);
	}

	@Override
	protected final void setPayload(String options) {
		this.threadName = options;
		
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		if (this.message == null) {
			this.message = "";
		}
		writeInt(out, this.status);
		writeInt(out, this.enabled ? 1 : 0);
		writeString(out, this.message);
	}
}
