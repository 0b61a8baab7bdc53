package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;

/**
 * Resets the license values stored in the configuration.
 */
public class LicenseResetter {

	/*
	 * Clears the "sn" value, sets "userLicense" to 1 and saves the configuration.
	 * Returns false if the configuration could not be changed.
	 */
	public boolean resetLicense(){
		// If any call throws InvalidInputException, false is returned and the save is skipped; a
		// value already set may stay changed in memory.
		try {
			AppConfig.getInstance().setConfigValue("sn", "");
			AppConfig.getInstance().setConfigValue("userLicense", "1");
			AppConfig.getInstance().saveConfig();
			return true;
			
		} catch (InvalidInputException e) {
			return false;
		}
	}
}
