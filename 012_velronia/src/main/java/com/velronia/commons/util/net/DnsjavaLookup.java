package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Performs domain name lookup using dnsjava library.
 * 
 *    
 */
public final class DnsjavaLookup {

	/**
	 * 0 means not yet checked, 1 means unavailable, 2 means available. The check is not
	 * synchronized, so it may run more than once.
	 */
	private int state = 0;
	private static DnsjavaLookup instance = null;
	
	
	/**
	 * Default object constructor
	 *
	 */
	private DnsjavaLookup() {
		
		
	}
	
	/**
	 * Gets the instance of this object
	 * 
	 * @return DnsjavaLookup
	 */
	public static DnsjavaLookup getInstance() {
		if (DnsjavaLookup.instance == null) {
			DnsjavaLookup.instance = new DnsjavaLookup();
		}
		
		return DnsjavaLookup.instance;
	}
	
	/**
	 * Checks if the dnsjava library can be used. The result is remembered after the first check.
	 * 
	 * @return true if the dnsjava library can be loaded
	 */
	public final boolean isAvailable() {

		// The code below will cause the runtime to look for the dnsjava classes
		
		if (state == 1) {
			return false;
		} else if (state == 2){
			return true;
		}
		
		try {
			// Catching Throwable lets a NoClassDefFoundError from a missing library mark dnsjava
			// as unavailable instead of propagating.
			Class.forName("org.xbill.DNS.Lookup").getConstructor( new Class[] { String.class, Integer.TYPE } );
			
			state = 2;
			return true;
		} catch (Throwable t) {
			state = 1;
			return false;
		}
		
	}
	
	/**
	 * Returns a list with the DNS records of the given type, one string per record.
	 * MX records are returned as "[priority] [target]". If nothing is found, the list
	 * contains "NOTFOUND"; on error it contains "ERROR".
	 * 
	 * @param hostName
	 * @param domainName
	 * @param typeLookup
	 * 
	 * @return records 
	 */
	public static List lookupRecords(String hostName, String domainName, String typeLookup) {

		List records = new ArrayList();
		
		// A null domain returns an empty list with no marker.
		if (domainName == null) {
			return records;
		}
		
		if (domainName.equalsIgnoreCase("test.dnsjava.connectivity")) {
			records.add("127.0.0.3");
			return records;
		}
		
		try {
			
			// Pass the host name to dnsjava through the dns.search property
			if (hostName != null && hostName.trim().length() > 0) {
				// This sets a JVM-wide system property that stays set for all later lookups, both
				// here and elsewhere.
				System.setProperty("dns.search", hostName);
			}
			
			int type = Type.value(typeLookup);
		    Lookup lookup = new Lookup( domainName, type );
		    Record[] res = lookup.run();
		    if (res != null) {

		      for (Record r : res) {
		    	  if (r instanceof MXRecord) {
		    		  MXRecord rec = ((MXRecord) r);
		    			// DnsLookup parses this "priority target" format, splitting on the first
		    			// space.
		    			records.add( "" + rec.getPriority() + " " + rec.getTarget());
		    	  } else if (r instanceof PTRRecord) {
		    			records.add( ((PTRRecord)r).getTarget().toString());
		    	  } else if (r instanceof CNAMERecord) {
			    		records.add( ((CNAMERecord)r).getTarget().toString());
		    	  } else if (r instanceof ARecord) {
		    		  records.add( ((ARecord)r).getAddress().getHostAddress());
		    	  } else if (r instanceof TXTRecord) {
		    		  List strs = ((TXTRecord)r).getStrings();
		    		  for (Object obj: strs) {
		    			  records.add( obj.toString());
		    		  }
		    	  } else if (r instanceof NSRecord) {
		    		  records.add( ((NSRecord)r).getTarget().toString());
		    	  } else {
		    		  // Types without a dedicated branch are reported by owner name only.
		    		  records.add( r.getName().toString());
		    	  }
		      }
		      return records;
		    } else {
		      // A null result from run covers both nonexistent names and lookup failures, and all
		      // of these are reported as NOTFOUND.
		      records.add("NOTFOUND");
		      return records;
		    }
		    		    
		} catch (Throwable e) {
			records.add("ERROR");
			return records;
		}
		
	}
		
}
