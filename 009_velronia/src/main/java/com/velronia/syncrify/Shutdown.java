package com.velronia.syncrify;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.JobRegistry;

/**
 * Runs at shutdown or restart. It only queues a notice on the job registry and logs.
 */
public class Shutdown implements Runnable {

	@Override
	public void run() {
		// Show some messages just in case there are active jobs
		JobRegistry.getInstance().logActiveJobs("Server is about to shutdown/restart. However, there are active jobs running:\r\n");
		
		LoggingFW.log(20000, this,"Shutting down...");
	}
	

}
