package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.cache.CacheRegion;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.StringXmlConfig;

/**
 * Given an IP number, attempts to get the country name, region (state), and city name
 * for the location of the system.
 */
public final class IpLocator {
	/**
	 * Singleton for this class.
	 */
	private static IpLocator instance = null;
	
	/**
	 * Sole private constructor
	 */
	private IpLocator(){
		try {
			// If creating the region throws, the error is only logged and cache stays unset.
			this.cache = new CacheRegion("IP2Location", 200);
		} catch (InvalidInputException e1) {
			LoggingFW.log(LoggingFW.ERROR, this, e1.getMessage(), e1);
		}
	}
	
	/**
	 * Gets an instance of this class
	 * @return an instance of this class
	 */
	public static IpLocator getInstance(){
		if (instance == null){
			instance = new IpLocator();
		}
		return instance;
	}
	
	private CacheRegion cache ;
	private static final String LOOKUP_URL = "http://iplookup.example/LookupApp/IP2LocationX.jsp?ip="; 

	/**
	 * Gets the location where a certain IP number is from
	 * @param inpIp IP address of the remote system
	 * @return the location, in the form of "city, state, country".
	 */
	public final String lookupLocation(String inpIp){

		IpLocation ipLoc = null;
		// A cached location avoids a network round trip for an address already resolved.
		if ( (ipLoc = (IpLocation)cache.findItem(inpIp)) != null){
			return ipLoc.describe();
		}
		
		String workUrl  = LOOKUP_URL + inpIp;
		try {
			String xmlData = GenericUtils.fetchUrlContent(workUrl);
			String returnValue = "Unknown";
			// An empty or missing reply gives "Unknown" and is not cached, so the next call for
			// this address queries the service again.
			if (xmlData == null || xmlData.isEmpty()){
				return returnValue;
			}
			StringXmlConfig xmlConfig = new StringXmlConfig (xmlData); 
			// Only a parsed document is cached; an unparsable reply also returns "Unknown" without
			// caching.
			if (xmlConfig.hasDocument()){
				ipLoc =  new IpLocation(this, inpIp, xmlConfig.getNodeValueByName("country"), 
						xmlConfig.getNodeValueByName("region"), xmlConfig.getNodeValueByName("city"));
				cache.addItem(ipLoc);
				returnValue = ipLoc.describe();
			}
			return returnValue;
		} catch (VelroniaException e1) {
			LoggingFW.log(LoggingFW.WARN, this, e1.getMessage());
		}

		// A fetch or parse failure returns an empty string, unlike the "Unknown" for an empty
		// reply, so callers get two distinct no-result values.
		return "";		
	}
}
