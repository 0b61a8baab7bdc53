package com.velronia.syncrify.server;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.clientadmin.ManagedClientRegistry;
import com.velronia.syncrify.ping.ClientPingData;

/**
 * Ping data that holds a client's ping open while the client may be administered remotely. The handling
 * thread sleeps for the configured ping sleep time and can be interrupted by another thread when more
 * work is pending for the client.
 */

public final class AdminRequestHandler extends ClientPingData{

	/**
	 * Static and unsynchronized; instances built or finalized on different threads may leave the
	 * count inaccurate.
	 */
	public static long instanceCount = 0;

	public AdminRequestHandler(){
		// Keep count of the number of live instances
		instanceCount ++;
	}

	@Override
	public final void finalize(){
		// Runs only when the garbage collector finalizes the object, so the count can lag behind
		// real liveness.
		instanceCount --;
	}

	private Thread thread;

	/**
	 * The calling thread is saved so another thread can interrupt it through getThread and cut the
	 * wait short.
	 */
	public final void handleAdminRequest(AdminRequestHandler pingPairs){
		// Save the thread locally in this object so it can be interrupted by another thread
		this.thread = Thread.currentThread();

		if ( pingPairs.isAdministrationAllowed()){
			LoggingFW.log(LoggingFW.DEBUG, this, "Remote admin is allowed.");
			if (ManagedClientRegistry.getInstance().beginAdministration(pingPairs.getClientPK(), false)){
				// If managed data was returned then notify the interested object
				if (managedData != null && managedData.trim().length() > 0){
					LoggingFW.log(LoggingFW.DEBUG, this, "Managed data returned from client: " + managedData);
				}
				// The response is stored under this object's client key, while administration was
				// started for pingPairs' key.
				ManagedClientRegistry.getInstance().setClientResponse(this.getClientPK(), managedData);
				long stIn = System.currentTimeMillis();

				// Wait for the admin
				try{
					// Sleep for pingSleepTime minutes unless interrupted
					Thread.sleep( 1000L * 60 * AppConfig.getInstance().getIntValue("pingSleepTime", 10));	// Default to 10 minutes!

					// Sleep ended without interruption; clear the payload and set the return code
					pingPairs.payload = "";
					// 100000 marks a wait that ran to the end with nothing queued.
					pingPairs.returnCode = 100000;

				}catch(InterruptedException e){
					/* Interrupted by another thread: hand this ping's payload and return code over to pingPairs */

					pingPairs.payload = payload;
					// The payload and code set on this object by the interrupting thread are
					// passed to pingPairs before being reset.
					pingPairs.returnCode = returnCode;

					/* These two values indicate that more work needs to be done before the next ping time*/
					returnCode = 1;
					// A return code of 1 with an empty payload tells the client more work is
					// pending before its next normal ping.
					payload = "";
				}
				LoggingFW.log(LoggingFW.DEBUG, this, "Woke up from sleep after " + (System.currentTimeMillis() - stIn) + " ms. - "
					+ pingPairs.returnCode + ", payload: " + pingPairs.payload);
			}else{
				LoggingFW.log(LoggingFW.DEBUG, this, "No one wants to administer this client");
			}
		}

		// No longer sleeping, so there is nothing left to interrupt
		this.thread = null;
	}

	/**
	 * null when no request is in progress; callers must check before interrupting.
	 */
	public final Thread getThread() {
		return thread;
	}

}
