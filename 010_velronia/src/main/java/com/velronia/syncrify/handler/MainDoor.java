package com.velronia.syncrify.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.cache.LicenseChecker;

import java.io.File;

public class MainDoor extends SyncrifyHandler {
	@Override
	public void dealWithIt() {
		/**
		 * If the InitialSetup is not complete, take the end user to the setup page.
		 */
		if (!AppConfig.getInstance().getBooleanValue("InitialSetupComplete")) {
			worker.forwardTo("setup", request, response);
			return;
		}

		String storedValue = AppConfig.getInstance().getStringValue(GenericUtils.decode("mr"), "");

	    LicenseChecker licenseChecker = new LicenseChecker();
	    int licenseType = licenseChecker.getStatus();
	    
		// Without the stored value or a license type, the user is not taken to the home page
		if (storedValue == null || storedValue.trim().length() == 0 || licenseType == 0) {
			// Access level 1 sees an error page; every other level is forwarded instead.
			if (worker.getAccessLevel() == 1) {
				displayError("Error", GenericUtils.decode(".qdrt k`lqnm ` r` fmhsbdmmnb dqneda 'mhlc`' r` mhfnk dr`dkO .cmtne mnhs`qsrhfdq nM"));
			} else {
				worker.forwardTo(GenericUtils.decode("hiq`c"), request, response);
			}
			return;
		}
		
		
		worker.forwardTo("home", request, response);

		// Below license type 2 the file is removed and the branding is reinitialised
		if (licenseType < 2) {
			File file = new File(GenericUtils.decode("sws.cm`qAlnsrtb/fmhcm`qa"));
			file.delete();
			Brander.getInstance().init();
		}
	}
}
