/*
 * Carries out the server's startup sequence in a single run call: it records the version and an
 * instance count, then wires configuration, security, file, audit and handler singletons together
 * before background work starts. The instance number from the sequence generator feeds both the
 * temp folder name and the job registry, so it is fetched first. When RDBMS support is enabled,
 * the schema is created and a separate DbPingTask thread is launched. Later steps register request
 * handlers, schedule end-of-day jobs and attach a post-update listener to the version manager.
 */
package com.velronia.syncrify;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.ajaxofd.server.FolderManager;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.access.AuthGate;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.WorkerFactory;
import com.velronia.sradef.services.PostUpdateTask;
import com.velronia.sradef.services.UserAuthenticator;
import com.velronia.sradef.upload.RequestMap;
import com.velronia.sradef.util.AuthorizationRegistry;
import com.velronia.sradef.util.EndOfDayTasks;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.ClientRegistry;
import com.velronia.syncrify.core.DailyReportJob;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.backupsupport.TrustAllSslSetup;
import com.velronia.syncrify.cache.UpdateChecker;
import com.velronia.syncrify.cache.Md5Cache;
import com.velronia.syncrify.cache.ServerSettingsInitializer;
import com.velronia.syncrify.cache.SecurityEventLogger;
import com.velronia.syncrify.core.ServerState;
import com.velronia.commons.status.StatusServer;
import com.velronia.syncrify.core.TrialPeriod;
import com.velronia.syncrify.cache.VersionSetter;
import com.velronia.syncrify.db.ActiveFilesTablePatcher;
import com.velronia.syncrify.delay.SleepHandler;
import com.velronia.syncrify.filemanager.SyncrifyFileManager;
import com.velronia.syncrify.handler.CBrand;
import com.velronia.syncrify.handler.Debugging;

import java.io.File;

/**
 * Runs the startup tasks of the server.
 */
public class Ignition implements Runnable {

	@Override
	public void run() {
		// Called first, before anything is logged or configured.
		VersionSetter.setVersion();

		// Number of times this server instance has been started
		int instanceNumber = SequenceGenerator.getInstance().nextSequence( "SyncrifyInstanceCount");
		LoggingFW.log( LoggingFW.INFO, this, "Starting up. Build number: " + VersionManager.getInstance().getBuildNumber() + ", instance #: " + instanceNumber);

		// Name the temp folder such that it is unique
		
		FileLocator.getInstance().setTempFolder( SERVER_TMP, instanceNumber);
		
		// The system property gives the cleanup period in days, defaulting to 4; a non-numeric
		// value throws NumberFormatException here and stops the rest of startup. Example: 4 days
		// becomes 86400000 * 4 = 345600000 ms.
		int tempCleanupDays = Integer.parseInt( System.getProperty( SYNCRIFY_TEMP_CLEANUP_PERIOD, "4"));
        FileLocator.getInstance().setCleanupPeriod( 86400000L * tempCleanupDays);
		
		LoggingFW.enablePerformanceLogging( false);
		
		// TrustAllSslSetup is installed only when the MakeServerGullible flag is set.
		if ( AppConfig.getInstance().getBooleanValue( "MakeServerGullible")) {
			LoggingFW.log( LoggingFW.INFO, this, "Making server gullible");
			new TrustAllSslSetup().install();
		}

		// blockRDBMSToHandlers is always forced to true
		try {
			// When setConfigValue reports false, the key is added instead as a boolean entry, so
			// the setting is present either way.
			if ( ! AppConfig.getInstance().setConfigValue( "blockRDBMSToHandlers", "true")) {
				AppConfig.getInstance().addConfigValue( "blockRDBMSToHandlers", "true", ConfigHolder.CT_BOOLEAN);
			}
		} catch ( InvalidInputException e) {
			LoggingFW.log( LoggingFW.ERROR, this, e.getMessage());
		}

		FileManager.getInstance().setServer( new SyncrifyFileManager());
		Auditor.getInstance().setUserResolver( new RegexUtil());

		SecurityManager.getInstance().setSecurityDelegate( new UserAuthenticator());
		JobRegistry.getInstance().setCurrentInstanceNumber( instanceNumber);

		Md5Cache.md5CacheEnabled = true;
		Md5Cache.cacheDirectory = "sigCache";
		
		// instantiate singletons
		com.velronia.syncrify.cache.StatusServer.getInstance();
		// Object is created only for what its constructor does; the reference is discarded.
		new com.velronia.commons.d.StatusConnection( null);
		
		// Keystore name and password properties get defaults only when they are unset or empty, so
		// values supplied at launch win.
		if ( System.getProperty( "SSLCertificateFileName", "").equals( "")) System.setProperty( "SSLCertificateFileName", "syncrify.keystore");
		if ( System.getProperty( "SSLCertificatePassword", "").equals( "")) System.setProperty( "SSLCertificatePassword", "KEYSTORE_PASSWORD");
		File keyStoreFile = new File( StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/syncrify.keystore");

		File pfxFile = new File( StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/syncrify.pfx");
		// A syncrify.pfx file takes priority and replaces the certificate file name; otherwise,
		// when an SSL port is configured and no keystore exists, one is downloaded from the
		// patches root URL, with mkdirs first ensuring the sslCert folder exists.
		if ( pfxFile.exists()) {
			System.setProperty( "SSLCertificateFileName", "syncrify.pfx");
		} else if ( AppConfig.getInstance().getLongValue( "httpPortSSL", 0) > 0 && ! keyStoreFile.exists()) {
			keyStoreFile.getParentFile().mkdirs();
			LoggingFW.log( LoggingFW.ERROR, this, "SSL certificate not found. Will download a self-signed certificate.");
			String url = StaticConfig.getInstance().getPatchesRootUrl() + "syncrify.keystore.txt";
			// A failed download is only logged; startup continues without the keystore.
			boolean status = GenericUtils.downloadFile( keyStoreFile, url);
			if ( ! status) LoggingFW.log( LoggingFW.ERROR, this, "Unable to download SSL certificate. ");
		}
		
		// The proxy is applied only when both a non-empty host and a positive port are configured;
		// the -1 and empty string are passed as fixed arguments.
		if ( AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 &&
			AppConfig.getInstance().getLongValue( "httpProxyPort", 0) > 0) {
			GenericUtils.setHttpProxy( AppConfig.getInstance().getStringValue("httpProxyHost")
				, AppConfig.getInstance().getLongValue( "httpProxyPort", 0)
				, -1
				, ""
				, AppConfig.getInstance().getStringValue( "httpProxyUser", "")
				, AppConfig.getInstance().getStringValue( "httpProxyPassword", ""));
			LoggingFW.log( LoggingFW.INFO, this, "Http proxy server is enabled.");
		}

		// A schema creation failure is logged and startup continues, and the ping thread is
		// started regardless of that outcome.
		if ( StaticConfig.getInstance().isRdbmsEnabled()) {
			ActiveFilesTablePatcher dbInitializer = new ActiveFilesTablePatcher();
			try {
				dbInitializer.createSchema();
			} catch ( VelroniaException e) {
				LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e);
			}
			
			DbPingTask ptask = new DbPingTask( this);
			// Runs on its own thread because DbPingTask loops forever and would otherwise block
			// the rest of startup.
			Thread worker = new Thread( ptask);
			worker.start();
		}

		ClientRegistry.getInstance();

		DiskUsageCalculator du = new DiskUsageCalculator();
		du.startAllUsersUpdate();

		new ServerSettingsInitializer();

		SecurityEventLogger.getInstance();
		
		// Hook up permission manager with FMAjax
		FolderManager.getInstance().setPermissionManager( new WorkerPermissionManager( this));

		// Set max Rsync Block load
		System.setProperty( "max.rsync.block.array.size", AppConfig.getInstance().getStringValue( "MaxRsyncBlockSize", "131072"));
		
		// Registers a mapping at security level 0 that routes the operation name produced by
		// GenericUtils.decode to the SleepHandler class; the class name is taken from a throwaway
		// instance.
		RequestMap se = new RequestMap();
		se.setOperation( GenericUtils.decode( "xst`dAfmhoddkr"));
		se.setSecLevel( 0);
		se.setClassName( new SleepHandler().getClass().getName());
		WorkerFactory.getInstance().registerMapping( se);
		
		// Register debug handler
		RequestMap debugSe = new RequestMap();
		debugSe.setOperation( GenericUtils.decode( "dr`dkOftadc"));
		debugSe.setSecLevel( 0);
		debugSe.setClassName( new Debugging().getClass().getName());
		WorkerFactory.getInstance().registerMapping( debugSe);
		
		// Transaction isolation level 0 for all connections
		System.setProperty( "dbtran.isolation.level", "0");
		ConnectionPool.getInstance().applyIsolationLevel();
		
		ServerState.getInstance().setMode( 1);

	   // Check if temporary folder exists or not
        File tempFolder = new File( System.getProperty( "java.io.tmpdir"));
        // Creates the JVM temp directory if it is missing; a failure is only logged and startup
        // goes on.
        if ( ! tempFolder.exists()) {
        	if ( tempFolder.mkdirs()) LoggingFW.log( LoggingFW.INFO, this, "Temp directory created. " + tempFolder.getAbsolutePath());
        	else LoggingFW.log( LoggingFW.ERROR, this, "Unable to create TEMP folder. " + tempFolder.getAbsolutePath());
        }
        
        // Schedule background jobs
		EndOfDayTasks.getInstance().addTask( new DailyReportJob());
		EndOfDayTasks.getInstance().addTask( UpdateChecker.getInstance());
		
		// Step1Runner calls runPostUpdate on the version manager's listener after a step-one build
		// finishes, so that work reaches this PostUpdateTask.
		VersionManager.getInstance().setListener( new PostUpdateTask());

		// Restart failed and pending customization requests
		CBrand cb = new CBrand();
		cb.resubmitCustomizationRequestToVelroniaMT();
		
		AuthorizationRegistry.getInstance().swapHandler( new AuthGate());
		
		// Built only for what its constructor does; the object is not kept.
		new TrialPeriod();
	}
	
	/**
	 * Combined with the instance number by FileLocator.setTempFolder.
	 */
	private static final String SERVER_TMP = "SyncServTmp";

	// When automatic cleanup is scheduled, how often should it be carried out (in days)
	private static final String SYNCRIFY_TEMP_CLEANUP_PERIOD = "temp.cleanup.period";
}
