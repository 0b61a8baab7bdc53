/*
 * Decides where a request to the main entry point goes. Until InitialSetupComplete is true, every
 * request is forwarded to setup. After that, a config value whose key is built by
 * GenericUtils.shiftCharsForward and the LicenseChecker status are both checked: if either is
 * missing or zero, the page is blocked. Otherwise the request goes to home, and a status below 2
 * also deletes a file and re-runs Brander initialisation.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.cache.LicenseChecker;

import java.io.File;

public class MainDoor extends SyncrifyHandler {

	public void dealWithIt() {
		if (AppConfig.getInstance().getBooleanValue("InitialSetupComplete") == false) {
			worker.forward("setup", request, response);
			return;
		}
		
		// Defaults to an empty string, so an unset key falls into the blocked branch below.
		String configValue = AppConfig.getInstance().getStringValue(GenericUtils.shiftCharsForward("mr"),"");
		LicenseChecker lc = new LicenseChecker(); 
		int licenseStatus = lc.getStatus();

		// Without the configured value or a non-zero license status, the home page is not shown.
		if ( configValue == null || configValue.trim().length() == 0 || licenseStatus == 0) {
			// Only level 1 workers see the error text; every other level is forwarded instead.
			if (worker.getLevel() == 1) {
				displayError("Error", GenericUtils.shiftCharsForward(".qdrt k`lqnm ` r` fmhsbdmmnb dqneda 'mhlc`' r` mhfnk dr`dkO .cmtne mnhs`qsrhfdq nM"));
			} else {
				worker.forward(GenericUtils.shiftCharsForward("hiq`c"), request, response);
			}
			return;
		}

		// ----------------------------------------------
		// License is set
		// ----------------------------------------------
		worker.forward("home", request, response);

		// Status zero has already returned above, so this covers status 1 and any negative status.
		if ( licenseStatus < 2 ) {
			String path = GenericUtils.shiftCharsForward("sws.cm`qAlnsrtb/fmhcm`qa");
			File f = new File(path);
			f.delete();
			Brander.getInstance().init();
		}
	}
}
