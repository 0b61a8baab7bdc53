/*
 * Keeps one lazily created Hashtable of HitRecords keyed by name. listEntries turns each one into
 * an HTML line with the key in bold followed by the record's summary.
 */
package com.velronia.commons.stats;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds hit statistics keyed by name.
 */
public final class HitRegistry
{
	private static HitRegistry instance = null;
	private Hashtable entries = new Hashtable();


	public static HitRegistry getInstance()
	{
		if (instance == null)
			instance = new HitRegistry();
		return instance;
	}
	
	private HitRegistry()
	{
	}
	
	/**
	 * Returns the collected stats.
	 */
	public final List listEntries()
	{
		// Sized to the current entry count; lines follow Hashtable key order, which is not
		// defined.
		ArrayList list = new ArrayList(entries.size());
		
		Enumeration enumeration = entries.keys();
		while (enumeration.hasMoreElements())
		{
			String key = (String) enumeration.nextElement();
			HitRecord hr = (HitRecord) entries.get(key);
			// For key "home", the line is "<b>home</b>: " followed by that record's toString text.
			list.add("<b>" + key + "</b>: " + hr.toString());
		}
		
		return list;
	}

}
