/*
 * Handles the plain ping (operation code 17), which has no payload in either direction. process
 * touches the job in JobRegistry and replies "OK". Unlike PingMessageRequest, it does not look the
 * job up first, so the reply is "OK" whether or not the job exists.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Ping from the client. Marks the job as active and replies with OK.
 */

public final class PingRequest extends ProtocolMessage {

	public PingRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";	
	}
	
	@Override
	public final int getOperationCode() {
		return 17;
	}
	
	/**
	 * Throws because no chunk transfer is ever handed to this type.
	 */
	@Override
	public final void writeStatus(OutputStream outputStream, int operationCode, String action) {
		throw new RuntimeException("This class does not expect partial data");
	}
	
	@Override
	public final void process(HttpServletRequest request, InputStream inputStream, OutputStream outputStream) throws IOException {
        JobRegistry registry = JobRegistry.getInstance();	    
        registry.touchJob(jobNumber);
        StringResponse response = new StringResponse(jobNumber, syncToken);
        response.setMessage("OK");
        response.send(outputStream);
        LoggingFW.log(LoggingFW.DEBUG, this, "Ping received from the client.");
	}
	
	@Override
	protected final void setPayload(String payload) {
	}
	
	//---------------------------------------------------------------------
	//
	// BINARY STUFF
	//
	//---------------------------------------------------------------------

	
	@Override
	protected final void readPayload(InputStream inputStream) {
	}
	/**
	 * Writes nothing, matching the empty readPayload.
	 */
	@Override
	protected final void writePayload(OutputStream outputStream) {
	}
	
}
