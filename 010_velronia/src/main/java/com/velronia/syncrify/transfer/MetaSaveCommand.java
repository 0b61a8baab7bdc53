package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.JobCleanup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Ends a job: the client gets its Ok first, then the server runs cleanup, closes the job and
 * updates the user's metadata.
 */
public final class MetaSaveCommand extends ProtocolMessage {
	private int protocolNumber;

	String userKey, userName;

	private long size = 0;
	
	/**
	 * Creates a message without a time token
	 * @param protocolNumber
	 */
	public MetaSaveCommand(int protocolNumber) {
		// The time token is always 0 here, and the Ok response is also built with timestamp 0.
		super(protocolNumber, 0);
	}

	@Override
    protected final String getPayload() {return "";}

	@Override
	public final int getProtocolId(){return 12;}

	@Override
	public final void writeResponse (OutputStream os, int a, String b){
		return ;
	}

	@Override
	public final void handle(HttpServletRequest req, InputStream is, OutputStream os){

		//*******************************************************************************************************
		// start by sending an ok
		StringResponse response = new StringResponse(jobNumber, 0);
		response.parseFileNumber("Ok");
		response.writeHeader(os);

		// The client has its answer, now finish the job on the server side
		JobCleanup cleanup = new JobCleanup(jobNumber);
		cleanup.perform();

		ActiveFileHolders af = ActiveFileHolders.getInstance();
		// size, userName and userKey come from readBody, so until it runs they are still 0 and
		// null.
		af.endJob(jobNumber, size, userName, userKey);
		
		//*******************************************************************************************************
		// Update the user's data, in a separate thread unless configured otherwise

		Runnable r = new MetaSaveTask  (this);
		
		// If using a single thread
		if (AppConfig.getInstance().getBooleanValue("UseSingleThreadedMetaSave")){
			// When run inline, handle returns only after the metadata is saved.
			r.run();
			return;
		}
		
		// use thread otherwise
		Thread t = new Thread(r);
		// The thread is not joined, so handle returns before the task finishes, and the task reads
		// this command's fields later.
		t.start();
	}
	

	@Override
	protected final void readBody(InputStream is) throws VelroniaException, IOException {
		// The read order must match writeBody: int, long, string, string.
		protocolNumber	= readInt   (is);
		size            = readLong  (is);
		userName        = readString(is);
		userKey         = readString(is);
	}

	@Override
    protected final void setPayload(final String s){return;}

	@Override
	protected final void writeBody(OutputStream os){
		writeInt   (os, protocolNumber);

		writeLong  (os, size);
		writeString(os, userName);
		writeString(os, userKey);
	}
}
