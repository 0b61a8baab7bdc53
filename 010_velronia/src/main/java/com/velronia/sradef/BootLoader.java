package com.velronia.sradef;

import com.velronia.ajaxfe.audit.IpAddressValidator;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DatabaseManager;
import com.velronia.sradef.servlet.startup.ServletStarter;
import com.velronia.sradef.template.MultiHostSetup;
import com.velronia.sradef.util.AppLifecycle;
import com.velronia.sradef.util.SchemaCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * This is the primary entry point for this system.
 */

public class BootLoader {			
	
	
	private EmbeddedWebServer webServer;	
	
	private static BootLoader instance = null;
	

	/**
	 * Default constructor
	 */
	public BootLoader(){
		// Initialize the application lifecycle early on
		AppLifecycle.getInstance();
	
	}

	
	/**
	 * Initializes and starts various Threads or class instances for this
	 * application. It reads the startup objects from the configuration
	 * and runs them. If one Runnable takes long time to start, the
	 * rest of the objects will have to wait. <br>
	 * <br>
	 * The objects will execute in the Thread from which this (this method)
	 * was called.
	 */
	private static void runStartupObjects () {
		// Each object runs in list order on the calling thread. An exception from one stops the
		// rest and propagates to main.
		List startupObjects = StaticConfig.getInstance().getAllStartupObjects();
		for (int i=0; i<startupObjects.size(); i++) {
			Runnable trb = (Runnable) startupObjects.get(i);
			trb.run();
		}
	}
	

	public static void main(java.lang.String[] args) {		
		
		// Load the startup config, if any
		try {
			// The config folder is concatenated directly, so it must end with a separator. These
			// values go into the System properties before anything else starts, so later reads can
			// see them.
			File serverProperties = new File(StaticConfig.getInstance().getConfigFolder() + "server.properties");
			if ( serverProperties.exists() ) {
				FileInputStream fis = new FileInputStream(serverProperties);
				System.getProperties().load(fis);
				
				fis.close();
			}
		} catch (FileNotFoundException e) {
			System.err.println ("Error: server.properties file could not be opened for reading. " + e.getMessage());		
		} catch (IOException io) {
			System.err.println ("Error occurred while loading values from server.properties file.");
		}
		
		// Created once; repeated calls to main reuse the same instance.
		if (instance==null) {
			instance = new BootLoader();
		}
		

		BootLoader bl = instance;
	
		LoggingFW.log(20000, "com.velronia.sradef.BootLoader", "-------------------- New Instance started --------------.");
		
		// Start the database
		DatabaseManager.getInstance();
		LoggingFW.log(20000, "com.velronia.sradef.BootLoader", "Database started.");
		
		ServletStarter.start();
		
		// Start other non-servlet objects
		runStartupObjects();
		
		// Start the web server.
		bl.startWebServer();
		
		
		// Create the tables, if not found
		SchemaCreator sc = new SchemaCreator();
		// Runs after the web server has started or given up. A failure here is logged and startup
		// continues.
		try {
			sc.create();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, bl, "Unable to create necessary tables in the database. " + e.getMessage(), e);
		}
		
		
		
		// Add a shutdown hook								
		ShutdownHook exitHook = new ShutdownHook (bl);
		
		LoggingFW.log(10000, bl, "Adding exit hook");
		// The hook runs at JVM exit. It is registered only after the schema step, so an earlier
		// exception leaves it unregistered.
		Runtime.getRuntime().addShutdownHook(new Thread (exitHook)); 
		LoggingFW.log(10000, bl, "Hook successfully added");

		
		// If multi-host is enabled, perform the setup 
		if (StaticConfig.getInstance().isHostBased()) {
			LoggingFW.log(20000, bl, "This is a multi-host system");
			MultiHostSetup.setup();
		} else {
			LoggingFW.log(20000, bl, "This is a single host system");
		}
		
	}
	
	/**
	 * Tries to start the web server. If it can't start, it keeps
	 * trying for a certain number of times. It uses a thread
	 * sleep during this time.
	 *
	 */
	private boolean startWebServer () {
		boolean started = false;
		
		int tries = 0;
		// Sleeps 5 s after every failed try, including the last, so five failures take about 25 s
		// before returning false.
		while ( tries < 5) { // Try 5 times
			started = tryStartWebServer();
			if (started) return true;
			
			LoggingFW.log(30000, this, "Could not start the web server. Will try again...");
			try {Thread.sleep(5000); } catch (InterruptedException ignore) { }
			tries+=1;
		}
		
		LoggingFW.log(40000, this, 
				"Could not start the web server. Tried 5 times. " +
				"Make sure nothing is running on port" + AppConfig.getInstance().getStringValue("httpPort"));
		return false;

	}
	
	/**
	 * The method returns true if the web sever can be started. It creates
	 * the embedded web server and starts it on the configured address and ports.
	 */
	private boolean tryStartWebServer () {
		
		// These values are used only for the log text. With 8080 and 0 the text is "8080", and
		// with both at 0 or below it stays "None".
		int httpPort = AppConfig.getInstance().getLongValue("httpPort", 0);
		int httpPort2 = AppConfig.getInstance().getLongValue("httpPort2", 0);
		
		String portStr = "None";
		if (httpPort>0 && httpPort2>0) {
			portStr = httpPort + " and " + httpPort2; 
		} else if (httpPort2>0) {
			portStr = String.valueOf(httpPort2);
		} else  if (httpPort>0) {
			portStr = String.valueOf(httpPort);
		}
		
		LoggingFW.log(20000, this, "Starting web server on port: " + portStr);
		
		
		// Create the web server and wait for it to start
		webServer = new EmbeddedWebServer();
		String catalinaHome = StaticConfig.getInstance().getWebRootDir(true);
		
		LoggingFW.log(10000, this, "Web root directory is: " + catalinaHome);
		
		webServer.setCatalinaHome(catalinaHome);
		
		try {
			String ip = AppConfig.getInstance().getStringValue("httpIP", "");
			// An invalid address is replaced by "", which leaves the connector without a bound
			// address.
			if (ip!=null && ip.trim().length()>0) {
				if  (!IpAddressValidator.isValidIpAddress(ip)) {
					LoggingFW.log(30000, this, "");
					ip = "";
				}
			}
			// httpPort defaults to 80 here but to 0 in the log text above, so an unset port is
			// logged as "None" and still starts on 80.
			webServer.startServer(ip, 
								  AppConfig.getInstance().getLongValue("httpPort", 80), 
								  AppConfig.getInstance().getLongValue("httpPort2", 0), 
								  AppConfig.getInstance().getLongValue("httpPortSSL", 0) );
		} catch (VelroniaException e) {
			// Only VelroniaException counts as failure. Other start errors are logged inside
			// startServer, and this method then returns true.
			return false;
		}
		
		return true;
	}

}
