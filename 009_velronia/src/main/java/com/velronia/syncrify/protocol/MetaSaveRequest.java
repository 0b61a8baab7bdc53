/*
 * Handles the message with operation code 12, which ends a job. readPayload fills the flags, the
 * transferred byte count, the login and the profile name. process then acknowledges with "Ok",
 * starts delete cleanup, ends the job in JobRegistry and launches follow-up work. The user's
 * metadata update runs inline or on a new thread, depending on the UseSingleThreadedMetaSave
 * setting. A repository backup thread starts only on the primary server. The setters and
 * writePayload fill and send the same fields in the order readPayload reads them.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.DeleteManager;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.dr.DrBackupManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles a request from the client to save the meta data of a folder.
 */
public final class MetaSaveRequest extends ProtocolMessage {

	/**
	 * Package-private because UserSyncTask and MetaSaveNotifier read these directly from the
	 * request they are given.
	 */
	String login, profileName;
	private long bytesTransferred = 0;
	private int flags;
	
	public MetaSaveRequest(int jobNumber) {		
		super(jobNumber, 0);
	}	
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}
	
	@Override
	public final int getOperationCode() {
		return 12;
	}
	
	@Override
	public final void writeStatus(OutputStream outputStream, int status, String message) {
		// Do nothing. We dont send one.
	}
	
	@Override
	public final void process(HttpServletRequest request, InputStream inputStream, OutputStream outputStream) throws IOException {
		// The reply goes out before cleanup and job end, so the client is acknowledged without
		// waiting for that work.
		StringResponse response = new StringResponse(jobNumber, 0);
		response.setMessage("Ok");
		response.send(outputStream);
	
		new DeleteManager(jobNumber).startCleanup();
		JobRegistry.getInstance().endJob(jobNumber, bytesTransferred, login, profileName);    
		UserSyncTask trd = new UserSyncTask(this);
		
		if(AppConfig.getInstance().getBooleanValue("UseSingleThreadedMetaSave") == true){
			trd.run();
		}
		else{
			new Thread(trd).start();
		}
		
		if (DrBackupManager.getInstance().isPrimaryServer()) {
			MetaSaveNotifier metaSaveNotifier = new MetaSaveNotifier(this);
			new Thread(metaSaveNotifier).start();
		}
	}
	
	@Override
	protected final void setPayload(String payload) {
		
	}
	
	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		flags = readInt(inputStream);		
		bytesTransferred = readLong(inputStream);
		login = readString(inputStream, 1024 * 1024);
		profileName = readString(inputStream, 1024 * 1024);
	}

	/** Sets the kind of job that ended (written as the flags). */
	public final void setJobType(int jobType) {
		this.flags = jobType;
	}

	public final void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}

	public final void setUserEmail(String userEmail) {
		this.login = userEmail;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	
	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		writeInt(outputStream, flags);
		writeLong(outputStream, bytesTransferred);
		writeString(outputStream, login);
		writeString(outputStream, profileName);
	}
}
