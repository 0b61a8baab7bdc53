package com.velronia.syncrify.bean;

import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.EditionHelper;

/**
 * The class work in conjuction with JSP to offer help in returning the functionality
 */
public class VisualUtils {
	/**
	 * Lazy singleton with no synchronization; the instance has no state, so a duplicate is
	 * harmless.
	 */
	private static VisualUtils instance = null;
	
	private VisualUtils() { }
	
	public static VisualUtils getInstance() {
		if ( null == instance ) {
			instance = new VisualUtils();
		}
		return instance;
	}
	
	public String getClientHref() {
		// A custom client build, when configured, is served locally instead of from the vendor
		// page.
		if ( AppConfig.getInstance().getBooleanValue( "customClientAvailable" ) ) {
			return "app?operation=downloadClient";
		}
		return "http://vendor.example/SyncrifyDownloadClientV6.htm";
	}
	
	/**
	 * Return true if the edition check reports a restriction or the edition level is below 2, else return false
	 */
	public boolean isPoT() {
		// Builds a new EditionHelper on each call, so the result reflects the current edition
		// status.
		EditionHelper eh = new EditionHelper();
		if ( eh.isRestricted() ) {
			return true;
		}
		
		
		if ( eh.getEditionLevel() < 2 ) {
			return true;
		}
		return false;
	}
	
}
