package com.velronia.sradef.services;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.syncrify.dr.DrBackupManager;

/**
 * This class is executed after the update files have been downloaded.
 *
 */
public class PostUpdateTask {
	public void runPostUpdate()
	{
		LoggingFW.log(LoggingFW.INFO, this, "Finished downloading files.");
		
		// Updates resubmitCCR when it already exists, otherwise adds it with type 4, then saves
		// the config.
		if (AppConfig.getInstance().getBooleanValue("BuildCustomClientAfterServerUpdate")) {
			try {
				
				LoggingFW.log(LoggingFW.INFO, this, "Submitting a request to rebuild custom client");
				// submit a request to rebuild the client application
				if (!AppConfig.getInstance().setConfigValue("resubmitCCR", "true"))
					AppConfig.getInstance().addConfigValue("resubmitCCR", "true",
															ConfigHolder.CT_BOOLEAN);
				// Reached only if setting or adding the value did not throw.
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			}
		}
		
		//	copy patches to DR
		if (DrBackupManager.getInstance().isPrimaryServer())
			DrBackupManager.getInstance().copyPatchesToDr();
	}
}
