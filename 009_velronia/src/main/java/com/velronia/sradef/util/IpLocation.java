package com.velronia.sradef.util;

import com.velronia.commons.util.CacheItem;
import com.velronia.commons.util.GenericUtils;

/**
 * The structure that captures the location of an IP address.
 */
final class IpLocation implements CacheItem{
	/**
	 * 
	 * @param outer the locator that created this entry
	 * @param inpIp the IP address
	 * @param country the country name
	 * @param region the region or state name
	 * @param city the city name
	 */
	IpLocation (IpLocator outer, String inpIp, String country, String region, String city){
		// The IP is stored unchanged because lookupLocation searches the cache by the same raw IP
		// string; only the place names are title-cased.
		this.ip      = inpIp;
		this.country = GenericUtils.toTitleCase(country);
		this.region  = GenericUtils.toTitleCase(region);
		this.city    = GenericUtils.toTitleCase(city);
	}
	
	/**
	 * IP address of the machine whose location is gotten
	 */
	private String ip;		
	
	/**
	 * Gets the IP address of this client
	 */
	public final String getId(){ return this.ip; }

	/**
	 * Country name
	 */
	private String country;

	/**
	 * Region or state name
	 */
	private String region;

	/**
	 * City name
	 */
	private String city;

	/**
	 * Returns the location of the client (city, region, country) in a descriptive form
	 */
	public final String describe(){
		// The order is city, region, country, which is the form lookupLocation documents for its
		// callers.
		return city + ", " + region + ", " + country;
	}
}
