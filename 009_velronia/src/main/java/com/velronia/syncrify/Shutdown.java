package com.velronia.syncrify;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.JobRegistry;

/**
 * Runs at shutdown or restart. It logs the jobs still active, if any, and that it is shutting down.
 */
public class Shutdown implements Runnable {

	@Override
	public void run() {
		// Show some messages just in case there are active jobs
		JobRegistry.getInstance().logActiveJobs("Server is about to shutdown/restart. However, there are active jobs running:\r\n");
		
		LoggingFW.log(LoggingFW.INFO, this,"Shutting down...");
	}
	

}
