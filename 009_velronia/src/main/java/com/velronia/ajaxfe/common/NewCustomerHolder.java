package com.velronia.ajaxfe.common;

/**
 * A custom application named in config/CustomMappings.xml.
 */
public interface NewCustomerHolder {

	/**
	 * True while the application takes part in request handling
	 */
	boolean isActive();

	/**
	 * Path to serve instead of the requested one, or null to keep it
	 */
	String getReplacementPath();
}
