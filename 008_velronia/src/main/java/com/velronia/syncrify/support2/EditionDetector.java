/*
 * Derives a numeric edition from configuration. It builds a device identifier from a configured
 * prefix plus the zero-padded edition code. It then checks the configured license against three
 * product arguments in turn, returning 2, 3 or 1 for the first that validates, and 0 otherwise.
 */
package com.velronia.syncrify.support2;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.LicenseChecker;
import com.velronia.config.ConfigManager;

public final class EditionDetector {

	public final int detectEdition() {

		String prefixValue = ConfigManager.getInstance().getString(CommonUtils.shiftCharsUp("xm`olnb"));
        String licenseValue = ConfigManager.getInstance().getString(CommonUtils.shiftCharsUp("mr"));

        int eCode = readEditionCode();

        String deviceID = prefixValue + CommonUtils.padLeft(String.valueOf(eCode), 5, '0');

		LicenseChecker lc = new LicenseChecker();
		// A null license skips all three checks and falls through to 0.
		if (licenseValue != null && lc.validateLicense(licenseValue, CommonUtils.shiftCharsUp("qoqbxr"), deviceID, 4)) {
			return 2;
		} else if (licenseValue != null && lc.validateLicense(licenseValue, CommonUtils.shiftCharsUp("klqbxr"), deviceID, 4)) {
			return 3;
		} else if (licenseValue != null && lc.validateLicense(licenseValue, CommonUtils.shiftCharsUp("qeqbxr"), deviceID, 4)) {
			return 1;
		} else {
			return 0;
		}
	}

	public static int readEditionCode() {
		// Defaults to 1 when the setting is absent.
		return ConfigManager.getInstance().getInt(CommonUtils.shiftCharsUp("drmdbhKqdrt"), 1);
	}
}
