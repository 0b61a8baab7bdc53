/*
 * Runs the server's one-time startup in a single pass, on the calling thread. It sets locale, JVM
 * system properties and AppConfig defaults, registers filters, handlers and delegates with shared
 * singletons, and prepares SSL, proxy and database settings. It then starts background work such
 * as the database ping thread, disk usage updates, DR backups and UPnP ports. The instance number
 * drawn early from SequenceGenerator is reused for the temp folder prefix and JobRegistry. Most
 * failures are only logged, so startup goes on.
 */
package com.velronia.syncrify;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.ajaxofd.server.FolderManager;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.filter.RequestFilter;
import com.velronia.sradef.servlet.base.SyncClientDetector;
import com.velronia.sradef.servlet.base.WorkerFactory;
import com.velronia.sradef.util.VersionManager;
import com.velronia.sradef.util.EndOfDayTasks;
import com.velronia.sradef.util.AuthorizationRegistry;
import com.velronia.syncrify.db.ActiveFilesTablePatcher;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.dr.DrMonitor;
import com.velronia.syncrify.handler.CBrand;
import com.velronia.syncrify.handler.Debugging;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.ServerSettingsInitializer;
import com.velronia.syncrify.cache.NotificationState;
import com.velronia.syncrify.cache.StatusServer;
import com.velronia.syncrify.cache.VersionSetter;
import com.velronia.syncrify.cache.VersionChecker;
import com.velronia.syncrify.cache.UpnpManager;
import com.velronia.syncrify.cache.SecurityEventLogger;
import com.velronia.syncrify.cache.TimestampGuard;
import com.velronia.syncrify.cache.DailyReporter;
import com.velronia.syncrify.cache.DiscoveryPinger;
import com.velronia.syncrify.cache.Md5Cache;
import com.velronia.syncrify.cache.ClientRegistry;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.File;
import java.util.Locale;

public class Ignition implements Runnable {

	@Override
	public void run() {
		// The following code makes sure that the default locale is set to
		// English.
		if (System.getProperty("skip.locale.settings", "false").equalsIgnoreCase("false")) {
			// The default locale is changed only when skip.locale.settings is missing or equals
			// "false" in any case; any other value keeps the JVM's own locale.
			Locale.setDefault(Locale.ENGLISH);
		}

		RequestFilter.getInstance().addFilter("SyncrifyClient-Service");
		RequestFilter.getInstance().addFilter("SyncrifyClient-AutoRun");
		RequestFilter.getInstance().addFilter("SyncrifyClient-Console");
		RequestFilter.getInstance().addFilter("SyncrifyClient");

		VersionSetter.setVersion();

		// assign and increment the instance number
		int myInstance = SequenceGenerator.getInstance().nextSequence("SyncrifyInstanceCount");
		LoggingFW.log(20000, this, "Starting up. Build number: " + VersionManager.getInstance().getBuildNumber() + ", instance #: " + myInstance);

		// Setup temporary folder
		TempFileManager.getInstance().setPrefix("SyncServTmp", myInstance);
		// The day count is multiplied as a long, so large periods don't overflow int: the default
		// 4 gives 345600000 ms, and 30 days gives 2592000000, which is above Integer.MAX_VALUE. A
		// non-numeric property throws NumberFormatException out of run.
		TempFileManager.getInstance().cleanupAsync(Integer.parseInt(System.getProperty("temp.cleanup.period", "4")) * (long) 86400000); // convert
																						// days
																						// to
																						// milliseconds

		LoggingFW.enablePerformanceLogging(false);

		// A default is written only when the property is unset, so a value passed on the command
		// line is kept.
		if (System.getProperty("disable.httponly.cookies") == null) {
			System.setProperty("disable.httponly.cookies", "false");
		}

		try {
			// A false result from setConfigValue is treated as "key not present", so the key is
			// added instead. An InvalidInputException is only logged and startup continues.
			if (!AppConfig.getInstance().setConfigValue("blockRDBMSToHandlers", "true")) {
				AppConfig.getInstance().addConfigValue("blockRDBMSToHandlers", "true", (short) 4);
			}
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		// CSRF prevention is switched on unless the config flag disables it; an existing
		// enable.CSRF.prevention property is never cleared here.
		if (!AppConfig.getInstance().getBooleanValue("disableCSRFPrevention")) {
			System.setProperty("enable.CSRF.prevention", "true");
		}

		FileManager.getInstance().setServer(new com.velronia.syncrify.filemanager.SyncrifyFileManagerServer());
		ActivityLogger.getInstance().register(new RegexUtil());

		com.velronia.sradef.config.SecurityManager.getInstance().setSecurityDelegate(new com.velronia.sradef.services.UserAuthenticator());

		JobRegistry.getInstance().setInstanceNumber(myInstance);

		// Enable the file signature cache
		Md5Cache.md5CacheEnabled = true;
		Md5Cache.cacheDirectory = "sigCache";

		StatusServer.initialize();
		new com.velronia.commons.d.StatusConnection(null);

		// SSL Certificate
		Ignition me = this;
		// Both SSL defaults are filled in only when the property is missing or empty.
		if (System.getProperty("SSLCertificateFileName", "").equals("")) {
			System.setProperty("SSLCertificateFileName", "syncrify.keystore");
		}
		if (System.getProperty("SSLCertificatePassword", "").equals("")) {
			System.setProperty("SSLCertificatePassword", "CHANGE_ME");
		}
		File f = new File(StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/" + "syncrify.keystore");
		File g = new File(StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/" + "syncrify.pfx");
		// A .pfx file in sslCert wins over the keystore and replaces the file name property, even
		// a configured one. Otherwise the keystore is fetched only when an SSL port above 0 is
		// configured and the keystore file is absent.
		if (g.exists()) {
			System.setProperty("SSLCertificateFileName", "syncrify.pfx");
		} else {
			if (AppConfig.getInstance().getIntValue("httpPortSSL", 0) > 0) {
				if (!f.exists()) {
					// The sslCert folder is created first so the download has somewhere to write.
					f.getParentFile().mkdirs();
					LoggingFW.log(40000, me, "SSL certificate not found. Will download a self-signed certificate.");

					String rootUrl = StaticConfig.getInstance().getPatchesRootUrl();
					// A failed download is only logged; startup continues without the keystore
					// file.
					if (!HttpDownloader.downloadFile(f, rootUrl + "syncrify.keystore.txt")) {
						LoggingFW.log(40000, me, "Unable to download SSL certificate. ");
					}
				}
			}
		}

		// Http Proxy
		Ignition w = this;
		// The proxy is set only when the host is non-empty and the port is above 0; a host with
		// port 0 leaves the proxy unset.
		if (AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0) {
			if (AppConfig.getInstance().getIntValue("httpProxyPort", 0) > 0) {
				GenericUtils.setProxy(AppConfig.getInstance().getStringValue("httpProxyHost"), AppConfig.getInstance().getIntValue("httpProxyPort", 0), -1, "",
						AppConfig.getInstance().getStringValue("httpProxyUser", ""), AppConfig.getInstance().getStringValue("httpProxyPassword", ""));
				LoggingFW.log(20000, w, "Http proxy server is enabled.");
			}
		}

		// Database patching and keep-alive
		Ignition z = this;
		// A failed table patch is logged, but the ping thread is still started.
		if (StaticConfig.getInstance().isRdbmsEnabled() == true) {
			ActiveFilesTablePatcher atp = new ActiveFilesTablePatcher();
			try {
				atp.patch();
			} catch (VelroniaException e) {
				LoggingFW.log(40000, z, e.getMessage(), e);
			}

			// Ping the database every 5 minutes in a background thread.
			DbPingTask pingDatabase = new DbPingTask(z);
			Thread t = new Thread(pingDatabase);
			t.start();
		}

		// Initializes the client registry.
		ClientRegistry.getInstance();

		// Start updating the disk usage of all users
		DiskUsageCalculator diskUsageCalculator = new DiskUsageCalculator();
		diskUsageCalculator.startAllUsersUpdate();

		new ServerSettingsInitializer();

		SecurityEventLogger.initialize();

		// Register the permission manager for online folders
		FolderManager.getInstance().setPermissionManager(new FolderPermissionManager(this));

		// When MaxRsyncBlockSize is not configured, the value defaults to 131072 (2^17).
		System.setProperty("max.rsync.block.array.size", AppConfig.getInstance().getStringValue("MaxRsyncBlockSize", "131072"));

		// Register handlers
		com.velronia.sradef.upload.RequestMap m;

		// Each handler gets its own RequestMap, with security level 0. The operation name is the
		// result of GenericUtils.shiftCharsForward on the literal. The class name comes from
		// getClass().getName() on a new instance, which gives the handler's fully qualified name.
		m = new com.velronia.sradef.upload.RequestMap();
		m.setOperation(GenericUtils.shiftCharsForward("xst`dAfmhoddkr"));
		m.setSecLevel(0);
		m.setClassName(new com.velronia.syncrify.workers.ServerInfoHandler().getClass().getName());
		WorkerFactory.getInstance().registerMapping(m);

		m = new com.velronia.sradef.upload.RequestMap();
		m.setOperation(GenericUtils.shiftCharsForward("dr`dkOftadc"));
		m.setSecLevel(0);
		m.setClassName(new com.velronia.syncrify.handler.Debugging().getClass().getName());
		WorkerFactory.getInstance().registerMapping(m);

		m = new com.velronia.sradef.upload.RequestMap();
		m.setOperation(GenericUtils.shiftCharsForward("dr`dkOkq"));
		m.setSecLevel(0);
		m.setClassName(new com.velronia.syncrify.workers.SecurityHandler().getClass().getName());
		WorkerFactory.getInstance().registerMapping(m);

		// The isolation property is set before applyIsolationLevel runs, and that call happens
		// only when RDBMS is enabled.
		System.setProperty("dbtran.isolation.level", "0");
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			ConnectionPool.getInstance().applyIsolationLevel();
		}

		NotificationState.getInstance().markDismissed(1);

		// Create temporary folder if it does not exist
		Ignition m1 = this;
		// The folder named by java.io.tmpdir is created if it is missing; a failed mkdirs is only
		// logged.
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		if (!tmpDir.exists()) {
			if (tmpDir.mkdirs()) {
				LoggingFW.log(20000, m1, "Temp directory created. " + tmpDir.getAbsolutePath());
			} else {
				LoggingFW.log(40000, m1, "Unable to create TEMP folder. " + tmpDir.getAbsolutePath());
			}
		}

		// Daily tasks
		EndOfDayTasks.getInstance().addTask(new DailyReporter());
		// Both tasks are handed to EndOfDayTasks, which decides when they run.
		EndOfDayTasks.getInstance().addTask(VersionChecker.getInstance());

		VersionManager.getInstance().setListener(new com.velronia.sradef.services.PostUpdateTask());

		CBrand brandConfig = new CBrand();
		brandConfig.resubmitCustomizationRequestToVelroniaMT();

		AuthorizationRegistry.getInstance().swapHandler(new com.velronia.sradef.services.AuthorizationHandler());

		// Initializes Timestamp Guard
		new TimestampGuard();

		// DR Management
		AppConfig.getInstance().addSaveListeners(DrBackupManager.getInstance());
		// DrBackupManager is registered as a config save listener before its DR type is refreshed.
		// Patch sync starts next, and periodic backup starts last, after DrMonitor's instance has
		// been obtained.
		DrBackupManager.getInstance().refreshDrType();
		DrBackupManager.getInstance().startPatchSync();
		DrMonitor.getInstance();
		DrBackupManager.getInstance().startPeriodicBackup();

		new SyncClientDetector();

		System.setProperty("hackStreamHandlerProperty", "true");

		// Initialize the UPnP class
		UpnpManager dbUpnp = new UpnpManager();
		dbUpnp.enablePorts();

		// Initialize the network listener
		DiscoveryPinger.getInstance();

		// Add log entry for restarting
		LoggingFW.log(10000, "JobsData", "=================== Server restarted ======================");

		// Set a default failover HTTP port if none is configured
		if (AppConfig.getInstance().getIntValue("failureOverHttpPort", -5555) == -5555) {
			// -5555 serves as the "not configured" marker. In that case 54222 is stored using the
			// same set-then-add pattern as blockRDBMSToHandlers; an explicitly configured port is
			// left alone.
			try {
				if (!AppConfig.getInstance().setConfigValue("failureOverHttpPort", "54222")) {
					AppConfig.getInstance().addConfigValue("failureOverHttpPort", "54222", (short) 2);
				}
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, "Unable to set default value for failureOverHttpPort. " + e.getMessage());
			}
		}

	}
}
