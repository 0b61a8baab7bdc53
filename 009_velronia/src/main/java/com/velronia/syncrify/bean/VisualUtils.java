package com.velronia.syncrify.bean;

import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.LicenseChecker;

/**
 *
 * This is a utility class used by JSP pages (as a bean) to help control
 * actions/formating/appearances etc on the pages themselves.
 *
 */

public class VisualUtils {

	private static VisualUtils instance = null;

	private VisualUtils() {}

	/**
	 * Lazy creation without synchronization; the class keeps no state, so a duplicate instance
	 * does no harm.
	 */
	public static VisualUtils getInstance() {
		if (instance==null)
			instance = new VisualUtils();
		return instance;
	}

	public String getClientHref() {
		if (AppConfig.getInstance().getBooleanValue("customClientAvailable")) 
			return "app?operation=downloadClient";
		return "http://web.vendor.example/SyncrifyDownloadClientV6.htm";
	}
	
	/**
	 * Each call builds a new LicenseChecker, so the result always reflects the current license
	 * state.
	 */
	public boolean isPoT() {

		LicenseChecker lc = new LicenseChecker();

		// True while a trial is active
		if (lc.isTrialActive()) return true;

		// True for a license status below 2
		if (lc.getStatus() < 2) {
			return true;
		}
		return false;
	}
}
