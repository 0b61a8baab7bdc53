/*
 * Boots the application in a fixed order. When two platform properties are set, it first creates
 * symbolic links inside the app bundle. It then loads server.properties into the system
 * properties, creates the database manager and worker factory, and runs the configured startup
 * objects. After that it starts the web server with retries, creates the database schema,
 * registers a shutdown hook that runs CleanupTask, and initialises the template registry on
 * host-based setups. The singleton keeps the web server so stopWebServer can stop it.
 */
package com.velronia.sradef;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DbManager;
import com.velronia.sradef.servlet.base.WorkerFactory;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.util.DatabaseSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class BootLoader {

	private static BootLoader instance = null;
	/**
	 * Replaced on every start attempt, including failed ones; null until the first attempt.
	 */
	private WebServer webServer;

	public static BootLoader getInstance() {
		if (instance == null)
			instance = new BootLoader();
		return instance;
	}

	public static void main(String[] args) {

		// Links are set up only when both properties are set; each link or folder is created only
		// if it is missing, and a failure is printed without stopping the boot.
		if (System.getProperty("sradef.data.path") != null && System.getProperty("synp.app.root") != null) {
			File rootFolder = new File(System.getProperty("synp.app.root"));
			File source = new File(rootFolder, "Contents/Java");
			File libraryLinkPath = new File(rootFolder, "Contents/Resources/lib");
			File logLinkPath = new File(rootFolder, "Contents/Resources/logs");
			File logFolder = new File("/Users/Shared/SynaMan/logs");

			if (!libraryLinkPath.exists())
				if (!RegexUtil.createPlatformAdapter().createSymlink(libraryLinkPath, source))
					System.out.println("Unable to create symbolic links for " + libraryLinkPath);

			if (!logFolder.exists())
				logFolder.mkdirs();

			if (!logLinkPath.exists())
				if (!RegexUtil.createPlatformAdapter().createSymlink(logLinkPath, logFolder))
					System.out.println("Unable to create symbolic links for " + logLinkPath);
		}



		// //////////////////////////////////////////////////////////////////////////////////////////
		// ------------------------------------- Populate server properties ---------------------//
		// //////////////////////////////////////////////////////////////////////////////////////////
		try {
			// The folder string is joined without a separator, so it must already end with one; a
			// missing file is skipped silently.
			File file = new File(StaticConfig.getInstance().getConfigFolder() + "server.properties");
			FileInputStream p = null;

			if (file.exists()) {
				p = new FileInputStream(file);
				// Properties.load puts every entry into the JVM-wide properties, so a key here
				// overrides a -D value and is seen by everything initialised afterwards.
				System.getProperties().load(p);
				p.close();
			}
		}
		catch (FileNotFoundException fnf) {
			// Must come before the IOException handler because FileNotFoundException is its
			// subclass; both only print, and the boot continues.
			System.err.println("Error: server.properties file could not be opened for reading. " + fnf.getMessage());
		}
		catch (IOException ioe) {
			System.err.println("Error occurred while loading values from server.properties file.");
		}
		// //////////////////////////////////////////////////////////////////////////////////////////
		// ------------------------------------- Populate server properties -----------------------//
		// //////////////////////////////////////////////////////////////////////////////////////////

		BootLoader me = BootLoader.getInstance();
		LoggingFW.log(LoggingFW.INFO, "com.velronia.sradef.BootLoader", "-------------------- New Instance started --------------.");
		// Called only to create the database manager singleton early; the result is discarded.
		DbManager.getInstance();
		// Resolving a relative file name and taking its parent gives the working directory; the
		// file is never opened.
		LoggingFW.log(LoggingFW.INFO, "com.velronia.sradef.BootLoader", "Working directory: " + new File("hfjhf.txt").getAbsoluteFile().getParent());

		WorkerFactory.getInstance();

		// Run the configured startup objects
		runStartupObjects();

		// The result is ignored, so the boot continues to the schema step even after five failed
		// starts.
		me.startWebServerWithRetry();

		DatabaseSchema tableCreator = new DatabaseSchema();
		try {
			tableCreator.createSchema();
		}
		catch (VelroniaException se) {
			LoggingFW.log(LoggingFW.ERROR, me, "Unable to create necessary tables in the database. " + se.getMessage(), se);
		}

		// Cleanup Objects
		CleanupTask c = new CleanupTask(me);
		LoggingFW.log(LoggingFW.DEBUG, me, "Adding exit hook");
		Thread hook = new Thread(c);
		Runtime.getRuntime().addShutdownHook(hook);
		LoggingFW.log(LoggingFW.DEBUG, me, "Hook successfully added");

		if (StaticConfig.getInstance().isHostBased()) {
			LoggingFW.log(LoggingFW.INFO, me, "This is a multi-host system");
			TemplateRegistry.getInstance();
		}
		else
			LoggingFW.log(LoggingFW.INFO, me, "This is a single host system");

	}

	public BootLoader() {
		// Initialize the shutdown manager
		ShutdownManager.getInstance();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ----------------------------------------------------- Private functions ---------------------------------
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void runStartupObjects() {
		List startupObjects = StaticConfig.getInstance().getAllStartupObjects();
		// Each object is cast to Runnable and run on the main thread in list order; an exception
		// from one stops the rest and leaves main.
		for (int i = 0; i < startupObjects.size(); i++) {
			Runnable r = (Runnable) startupObjects.get(i);
			r.run();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// -------------------------------------------------------- WEB SERVER ------- --------------------------------------------------------------------
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean startWebServerWithRetry() {

		// Up to five attempts, with a five-second pause after each failure, including the last.
		for (int i = 0; i < 5; i++) {
			boolean started = startWebServer();
			if (started)
				return true;
			LoggingFW.log(LoggingFW.WARN, this, "Could not start the web server. Will try again...");
			try {
				Thread.sleep(5000);
			}
			catch (InterruptedException ie) {
			}
		}
		LoggingFW.log(LoggingFW.ERROR, this, "Could not start the web server. Tried 5 times. " + "Make sure nothing is running on port" + AppConfig.getInstance().getStringValue("httpPort"));
		return false;
	}

	private boolean startWebServer() {

		// ---------- Show something meaningful on the Console --------------
		int port1 = AppConfig.getInstance().getIntValue("httpPort", 0);
		// Example: httpPort 8080 and httpPort2 8443 log "8080 and 8443"; only httpPort2 positive
		// logs it alone; neither positive logs "None".
		int port2 = AppConfig.getInstance().getIntValue("httpPort2", 0);
		String portData = "None";
		if (port1 > 0 && port2 > 0)
			portData = port1 + " and " + port2;
		else if (port2 > 0)
			portData = "" + port2;
		else if (port1 > 0)
			portData = "" + port1;
		LoggingFW.log(LoggingFW.INFO, this, "Starting web server on port(s): " + portData);

		// --------------------------------------------------------------
		webServer = new WebServer();
		String baseDir = StaticConfig.getInstance().getWebRootDir(true);
		LoggingFW.log(LoggingFW.DEBUG, this, "Web root directory is: " + baseDir);
		webServer.setBaseDir(baseDir);

		try {
			String ip = AppConfig.getInstance().getStringValue("httpIP", "");
			// A non-blank value that is not IPv4 is logged and replaced by an empty string; a
			// blank or null value passes unchanged.
			if (ip != null && ip.trim().length() > 0 && !GenericUtils.isIpv4Address(ip)) {
				LoggingFW.log(LoggingFW.WARN, this, "");
				ip = "";
			}
			webServer.startServer(ip, AppConfig.getInstance().getIntValue("httpPort", 80), AppConfig.getInstance().getIntValue("httpPort2", 0), AppConfig.getInstance().getIntValue("httpPortSSL", 0));
		}

		catch (VelroniaException se) {
			// Only VelroniaException marks a failed attempt that the retry loop repeats.
			return false;
		}
		LoggingFW.log(LoggingFW.INFO, this, "Web server on port(s): " + portData);
		return true;
	}

	public final void stopWebServer() {
		// Does nothing before the first start attempt; any Throwable is logged, not thrown.
		if (webServer != null) {
			try {
				webServer.stopServer();
			}

			catch (Throwable e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to stop web server. " + e.getMessage());
			}
		}
	}
}
