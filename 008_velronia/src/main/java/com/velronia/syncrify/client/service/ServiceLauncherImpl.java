/*
 * Service entry point that prepares the client and then keeps the calling thread alive until
 * stopService is called. startService applies the SSL trust settings and the forced version, and
 * adds a rolling log file. It raises listed classes to debug, starts the optional status server
 * and purges old logs. It then launches two background worker threads and the job monitor, and
 * finally polls the stopped flag once a second. stopService stops the service helper before
 * setting that flag, so the poll loop ends within about a second afterwards.
 */
package com.velronia.syncrify.client.service;

import com.velronia.syncrify.common.ClientProfile;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.logging.CallerLocationLayout;
import com.velronia.cache.BuildInfo;
import com.velronia.syncrify.client.ClientHome;
import com.velronia.syncrify.client.ClientLogSource;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.support2.ForcedVersion;
import com.velronia.syncrify.support2.SslTrustConfigurer;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ServiceLauncherImpl implements ServiceLauncher {
		
	/**
	 * Written by stopService and read by the polling loop in startService, which never returns on
	 * its own, so the two run on different threads.
	 */
	private boolean stopped = false;
	
	public ServiceLauncherImpl() {				
	}

	@Override
	public String hello() {
		return "Hello World";
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Runs the Syncrify Client in interactive mode
	 */
	@Override
	public void runInteractively(String [] args) {
		SyncrifyClient.main(args);
	}
	
	
	@Override
	public void startService() {	

		/*
		 * Configure SSL trust from the client settings
		 */
		SslTrustConfigurer strustConfig = new SslTrustConfigurer();
		strustConfig.applyTrustAllPolicy(ClientHome.getInstance().getStrictSslFile());

		
		ForcedVersion.applyForcedVersion();
		
		/*
		 * Initialize log file
		 */
		ClientLogSource loggingSource = new ClientLogSource();
		// The home directory is concatenated directly with "logs/", so it must end with a
		// separator.
		File dir = new File(ClientHome.getInstance().getHomeDir() + "logs/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		File debugFile = new File(ClientHome.getInstance().getHomeDir() + "debug.txt");

		String fileName = dir.getAbsolutePath() + CommonUtils.FILE_SEPARATOR + "BKServ.log";
		RollingFileAppender appender;
		try {
			
			appender = new RollingFileAppender(new CallerLocationLayout("%d {%-5p %t} [%c] $L - %m%n"), fileName, true);
			appender.setMaxFileSize(System.getProperty("max.log.file.size", "5mb"));			
			Logger.getRootLogger().addAppender(appender);
			
			/* 
			 * Check for debug.txt to see if specific classes need to be monitored
			 */
			Set<String> st;
			// debug.txt lists one class name per line. The lines are loaded into a set, so repeats
			// collapse, and each non-empty name is set to DEBUG. A missing file changes nothing.
			if (debugFile.exists()) {
				st = new HashSet<String>();
				if (CommonUtils.loadLines(st, debugFile)) {
					for (String className : st) {
						if (className != null && className.length() > 0) {
							Logger.getLogger(className).setLevel(Level.DEBUG);
						}						
					}
				}				
			}
			
			ActivityLog.log(ActivityLog.INFO, loggingSource, "-------------- NEW SESSION - Build #: " + BuildInfo.getInstance().getBuildNumber() + " -----------");

		} catch (IOException e1) {
			// If the log file cannot be opened, the error goes to stdout only and startup
			// continues without the file appender.
			System.out.println(e1.getMessage());
		}	
		
		/*
		 * If we are running as service, then set this variable. It helps distinguish 
		 * the normal SyncrifyClient from the one installed 
		 */
		System.setProperty("velronia.http.user.agent", "SyncrifyClient-Service");
		
		ActivityLog.log(ActivityLog.INFO, "ServiceLauncherImpl", "Current Directory: " + System.getProperty("user.dir"));
		
		/*
		 * Start the status server if a monitoring port is set
		 */
		if (ClientProfile.getInstance().getServiceMonitoringPort() > 0) {
			// The monitoring port is passed on the first getInstance call; a port of zero or less
			// skips the status server.
			StatusServer.getInstance(ClientProfile.getInstance().getServiceMonitoringPort());
			ActivityLog.log(ActivityLog.INFO, this, "Status server for service started.");
		}		
		
		/*
		 * Delete old log files
		 */
		ServiceHelper serviceHelper = ServiceHelper.getInstance();				
		ServiceHelper.deleteOldLogs() ;
		
		/*
		 * Start the background workers
		 */

		serviceHelper = ServiceHelper.getInstance();
		PatchRestarter patchRestarter = new PatchRestarter(serviceHelper);
		// Each worker gets its own thread, so startService continues straight on to the job
		// monitor.
		new Thread(patchRestarter).start();
		
		serviceHelper = ServiceHelper.getInstance();
		SavedAttemptRescuer savedAttemptRescuer = new SavedAttemptRescuer(serviceHelper);
		new Thread(savedAttemptRescuer).start();
		
		/* 
		 * Start the job monitor if its port is configured
		 */

		if (JobMonitorThread.getInstance().isRunning()) {
			// Started only when the constructor bound its socket. The first getInstance call here
			// creates the single instance and binds the port.
			JobMonitorThread.getInstance().start();
		}
		
		// Keeps the service thread alive by checking the stop flag every 1000 ms; an interrupt
		// just leads to the next check.
		while (true) {						
			if (stopped) {
				ActivityLog.log(ActivityLog.INFO, this, "Stopping Service...");				
				break;
			}
			try {				
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}	
	}
	
	
	@Override
	public void stopService() {				
		// The helper is stopped before the flag is set, so the loop in startService exits only
		// after this call has returned.
		ServiceHelper.getInstance().stop(true);
		stopped = true;
	}
	
	
}
