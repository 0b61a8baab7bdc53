package com.velronia.syncrify.transfer;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ActiveFileHolders;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This command is for the client to ping the server periodically to keep the 
 * job alive. It carries no body.
 */
public final class PingCommand extends ProtocolMessage {

	/**
	 * Constructor
	 * @param protocolNumber Protocol number
	 * @param timeToken Unique time stamp token per session
	 */
	public PingCommand(int protocolNumber, long timeToken) {
		super(protocolNumber, timeToken);
	}

	@Override
    protected final String getPayload(){return "";}

	/**
	 * This is the protocol id the ping is registered under.
	 */
	@Override
	public final int getProtocolId(){return 17;}

	@Override
	public final void writeResponse (OutputStream utput, int a, String b){
		// A ping never carries chunked data, so any call to this method throws.
		throw new RuntimeException ("This class does not expect partial data");
	
	}

	@Override
	public final void handle(HttpServletRequest req, InputStream  input,  OutputStream output){
		// touch it to say we are still going
		ActiveFileHolders.getInstance().touchJob(jobNumber);

		// The OK is written only after touchJob returns, so the client's acknowledgement follows
		// the refresh.
		StringResponse ack = new StringResponse(jobNumber, timestamp);
		ack.parseFileNumber("OK");
		ack.writeHeader(output);
		LoggingFW.log(10000, this, "Ping received from the client.");
	}

	// ********************************************************************
	// no body
	// ********************************************************************
	@Override
	protected final void readBody(InputStream is){}
	/**
	 * Because readBody consumes nothing and writeBody writes nothing, both sides agree that the
	 * message body is empty.
	 */
	@Override
    protected final void setPayload(String s){}
	@Override
	protected final void writeBody(OutputStream arg0){}
}
