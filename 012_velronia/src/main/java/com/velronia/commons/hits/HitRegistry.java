package com.velronia.commons.hits;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * To maintain counts of hits to various entities.
 * <p>
 * NOT COMPLETE. DO NOT USE
 */
public final class HitRegistry {
	
	/**
	 * Created on first use by getInstance; the method is not synchronized.
	 */
	private static HitRegistry instance = null;
	
	private Hashtable hits = new Hashtable();
	
	/**
	 * Get the singleton instance of this class
	 * 
	 * @return the instance
	 */
	public static HitRegistry getInstance() {
		if (instance == null) instance = new HitRegistry();
		return instance;
	}
	
	private HitRegistry() {
	}
	
	
	/**
	 * Gets a list of summaries about various hits
	 * 
	 * @return	a list of summaries (String type)
	 */
	public final List getHitSummaries() {
		// Keys must be Strings and values HitStats or the casts throw. Order follows the Hashtable
		// and is unspecified. Each key is wrapped in HTML bold tags.
		List v = new ArrayList(hits.size());
		
		Enumeration en = hits.keys();
		while(en.hasMoreElements()) {
			String key = (String)en.nextElement();
			HitStats stats = (HitStats)hits.get(key);
			v.add("<b>" + key + "</b>: " + stats.toString());
		}
		return v;
	}//getHitSummaries

}//class HitRegistry
