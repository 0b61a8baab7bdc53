package com.velronia.syncrify.client;

import app.util.FileUtils2;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.RollingFileAppender;

import app.lifecycle.VersionInfo;
import com.velronia.commons.util.logging.VelroniaLayout;
import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;

public final class ClientLogConfigurator {

	/**
	 * This method configures logging feature on the client.
	 * 
	 * @param appType type of the running application; selects the log file name
	 */
   public final void initLogging(int appType) {
		// getDataFolder is concatenated directly with "logs/", so it is expected to end with a
		// path separator.
		File logFolder = new File(ClientEnvironment.getInstance().getConfigFolder() + "logs/");
		if (!logFolder.exists()){
			logFolder.mkdirs();
		}
		
		File debugEnableFile = new File(ClientEnvironment.getInstance().getConfigFolder() + "debug.txt");
		File dbgFile = null;
		
		String fName = null;
		// If the noSepLog.dat marker exists, every app type writes to the same SyncrifyClient.log.
		// Otherwise the file name depends on appType: 2 gives SyncriBox.log, 1 gives
		// SyncrifyClient.log, and any other value gives SyncrifyClientGUI.log.
		if ((dbgFile = new File(ClientEnvironment.getInstance().getConfigFolder(), "noSepLog.dat")).exists()){
			fName = logFolder.getAbsolutePath() + FileUtils.fileSeparator + "SyncrifyClient.log";
		} else {
	      if (appType == 2){
	      	fName = logFolder.getAbsolutePath() + FileUtils.fileSeparator + "SyncriBox.log";
	      }else if (appType == 1){
	      	fName = logFolder.getAbsolutePath() + FileUtils.fileSeparator + "SyncrifyClient.log";
	      }else{
	      	fName = logFolder.getAbsolutePath() + FileUtils.fileSeparator + "SyncrifyClientGUI.log";
	      }
		}
		
		try {
			// Create FileAppender
         /*
          * %d - date, {%-5p %t} - priority & thread, [%c] - logger name,
          * %m - actual message, %n - newline
          * Rolling file appender
          */
         RollingFileAppender fal = new RollingFileAppender(
               new VelroniaLayout("%d {%-5p %t} [%c] $L - %m%n"),
               fName, 
               true);
         
         // The size limit can be overridden with the max.log.file.size system property and
         // defaults to 5mb.
         fal.setMaxFileSize(System.getProperty("max.log.file.size", "5mb"));

         
			// Add the appender
			org.apache.log4j.Logger.getRootLogger().addAppender(fal);
			
			
			// Now, as the routine has been able to configure logging feature for this app,
			// let's enable additional debugging (if it is configured to do so)
			Set<String> dbgNames = null;
			// debug.txt lists one logger name per line, and each listed logger is raised to DEBUG
			// level. Blank lines are skipped. The names go into a set, so duplicate lines apply
			// only once.
			if (debugEnableFile.exists() && FileUtils2.readLines(dbgNames = new HashSet<String>(), debugEnableFile)) {
				String aName;
				for (Iterator<String> it = dbgNames.iterator(); it.hasNext(); ){
					if ((aName = it.next()) != null && aName.length() > 0) {
						org.apache.log4j.Logger.getLogger(aName).setLevel(org.apache.log4j.Level.DEBUG);
						System.out.println("Enabling debugging for: " + aName);
					}					
				}
			}
			
         Logger2.log(Logger2.INFO, this, "-------------- NEW SESSION - Build #: " + VersionInfo.getInstance().getBuildNumber() + " -----------");
		} catch (final IOException ioe) {
			System.out.println (ioe.getMessage());
		}
   }
}
