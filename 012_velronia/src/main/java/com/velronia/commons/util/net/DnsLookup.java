package com.velronia.commons.util.net;

import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * Performs domain name lookup using JNDI.
 * 
 *     
 */
public final class DnsLookup {

	private static DnsLookup instance = null;
	private static MxPriorityComparator comparator = new MxPriorityComparator();

	/**
	 * Default object constructor
	 *
	 */
	private DnsLookup() {
	}
	
	
	/**
	 * Gets the provider URL of the default JNDI DNS context, a space separated list of DNS URLs
	 * 
	 * @return provider URL, or an empty string on error
	 */
	private static String readSystemDnsUrl() {
		
		// Prepare environment
		Hashtable env = new Hashtable();
		// The JNDI DNS provider reports the system's configured resolvers as its provider URL.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		
		try {
			
			// Create an initial directory context
			InitialDirContext dirContext = new InitialDirContext(env);
			
			return (String) dirContext.getEnvironment().get(Context.PROVIDER_URL);
		} catch (NamingException ex) {
			LoggingFW.log(LoggingFW.ERROR, "com.velronia.commons.util.net.DNSLookup", ex.getMessage(), ex);
			return "";
		}
		
	}
	
	/**
	 * Gets the DNS servers of the default JNDI DNS context, joined by the given separator
	 * 
	 * @param separator
	 * @return the joined servers, or the provider URL if it is null or blank
	 */
	public static String getDnsServers(String separator) {
		
		String tokenCommaList = readSystemDnsUrl();
		
		// A null or blank URL is passed straight back, so callers may get null from this method.
		if (tokenCommaList == null || tokenCommaList.trim().length() == 0) {
			return tokenCommaList;
		} else {
				
			StringBuffer buff = new StringBuffer();
			TokenList tokens = new TokenList(tokenCommaList, " ");
			
			for (int i = 0; i < tokens.size(); i++) {
				if (i > 0) {
					buff.append(separator);
				}
				
				String serverWithInfo = tokens.getToken(i);
				
				buff.append(serverWithInfo.substring(6)); // Remove 'dns://'
			}
			return buff.toString();
			
		}
		
	}

	/**
	 * Gets the instance of this object 
	 * 
	 * @return DnsLookup
	 */
	private static DnsLookup getInstance() {
		if (DnsLookup.instance == null) {
			DnsLookup.instance = new DnsLookup();
		}
		
		return DnsLookup.instance;
	}

	/**
	 * Returns a list of MxRecord objects for the given domain, one for each resolved address
	 * of each MX host. The MX hosts are processed in ascending order of MX priority.
	 * If the local hosts file has an entry for the domain, only that entry is returned.
	 * 
	 * @param hostName
	 * @param domainName
	 * 
	 * @return list of MxRecord objects
	 */
	public static List lookupMx(String hostName, String domainName) {

		// Save the list
		List mxRecords = new ArrayList(10);
		MxRecord mxRecord;
		
		// Check for Local DNS file. 
		String ipAddress = HostsFile.getInstance().resolveHost( domainName, true);
		// Any hosts-file match, including the ALLDOMAINS fallback or a provider's server,
		// short-circuits DNS and yields one record with priority 10.
		if (ipAddress.length() > 0) {
			mxRecords.add( new MxRecord(10, domainName, domainName, ipAddress));
			return mxRecords;
		}
		

		// Lookup
		List rows = null;
		List addresses = null;
		
		String typeLookup[] = {"MX"};
		
		// First lookup MX records
		rows = getInstance().queryRecords( null, domainName, typeLookup, false );
		
		// Sort them in ascending order by Priority
		if (comparator == null) {
			comparator = new MxPriorityComparator();
		}
		// Rows are sorted before the ERROR and NOTFOUND markers are filtered out. Those markers
		// compare as 0 to every row, so their position after the sort is not defined.
		Collections.sort(rows, comparator);
		
		for (int i=0; i<rows.size(); i++) {

			mxRecord = new MxRecord();
			String row = (String) rows.get(i);
			
			if (row == null || row.length() == 0 || row.equals("ERROR") || row.equals("NOTFOUND")) {
				continue;
			}
			
			// Extract target from row; and add it to list
			String target = row.substring(row.indexOf(" ") + 1, row.length());
			
			mxRecord.setHost( domainName );
			mxRecord.setTargetName( target );
		
			try {
				mxRecord.setPriority( Integer.parseInt( row.substring(0, row.indexOf(" ")) ));
			} catch (NumberFormatException e) {
				// An unparsable priority falls back to 10 and is logged as a warning.
				mxRecord.setPriority( 10 );
				LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.util.net.DNSLookup", "Invalid priority found for MX record. " + row);
			}
			
			// For each IP address add to MX record
			String[] typeA = {"A"};
			
			String targetWithoutDot;
			if (target.endsWith(".")) {
				targetWithoutDot = target.substring(0, target.length() - 1);
			} else {
				targetWithoutDot = target;
			}
			
			// Some MX targets are literal IP addresses, and these are used directly without an A
			// lookup.
			if (FormatUtil.isIpAddress(targetWithoutDot )) {
				addresses = new ArrayList(1);
				addresses.add(targetWithoutDot); 	// The MX target is an IP address and not a FQDN
			} else {
				addresses = getInstance().queryRecords( null, target, typeA, false );
			}
			for (int j=0; j<addresses.size(); j++) {

				String address = (String) addresses.get(j);
				
				// Each valid address produces its own record. A fresh copy is made after each add,
				// so records already in the list are never mutated later.
				if (address != null && address.length() != 0 && !address.equals("ERROR") && !address.equals("NOTFOUND")) {
					mxRecord.setText(address);
					mxRecords.add(mxRecord);					
					mxRecord = new MxRecord(mxRecord.getPriority(), mxRecord.getHost(), mxRecord.getTarget(), "");
				}
			}
		}

		return mxRecords;
	}
	
	/**
	 * Gets the DNS record 
	 * 
	 * @param dnsServer
	 * @param domainName
	 * @param typeLookup
	 * @param ignoreBadResolvers
	 * @return list of records of the same type
	 */
	private List queryRecords(String dnsServer, String domainName, String typeLookup[], boolean ignoreBadResolvers) {

		List results = new ArrayList(10);

		// dnsjava is tried first unless the property is set to something other than "true". An
		// empty result from dnsjava falls through to JNDI.
		if ( DnsjavaLookup.getInstance().isAvailable() &&  System.getProperty("velronia.disable.jdni4dns", "true").equals( "true")) {
			
			// First resolve using dnsjava; only the first record type is looked up
			String recordType;
			List rows;
			
			// Only typeLookup[0] is ever queried, even when the array holds more types.
			for (int k=0; k<1; k++) {
				
				recordType = typeLookup[k];
				rows = DnsjavaLookup.getInstance().lookupRecords( dnsServer, domainName, recordType);
					
				String row;
				if (rows.size() > 0) {
					for (int i=0; i<rows.size(); i++) {
						
						row = (String) rows.get(i);
						
						// Error and not-found markers from dnsjava are dropped. This means a
						// failure leaves results empty and triggers the JNDI fallback.
						if (!row.equals("ERROR") && !row.equals("NOTFOUND")) {
							results.add(row);
							continue;
						}
						
					}	
				}
				
			}

			if (results.size() > 0) {
				return results;
			}
				
		}
		
		// Fixed answer for a connectivity test name, used instead of a JNDI query.
		if (domainName.equalsIgnoreCase("test.jnditest.connectivity")) {
			results.add("127.0.0.2");
			return results;
		}
		
		// Every branch makes the same call with refreshCache false, so the cache is never updated
		// from this path.
		if (typeLookup [0].equals("MX")) {
			return queryWithCache( dnsServer, domainName, typeLookup, false, 0); 
		} else if (typeLookup [0].equals("A")) {
			return queryWithCache( dnsServer, domainName, typeLookup, false, 0); 
		} else if (typeLookup [0].equals("TXT")) {
			return queryWithCache( dnsServer, domainName, typeLookup, false, 0); 
		} else {
			return queryWithCache( dnsServer, domainName, typeLookup, false, 0); 
		}
		
	}

	/**
	 * Reads data from DNS server and refreshes the cache, if enabled.
	 * 
	 * @param dnsServer
	 * @param domainName
	 * @param typeLookup
	 * @param refreshCache
	 * @param refreshCacheCmd 1 adds to the record's values, 2 sets its value, 3 sets its target
	 * 
	 * @return list
	 */
	private List queryWithCache(String dnsServer, String domainName, String typeLookup[], boolean refreshCache, int refreshCacheCmd) {

		List results = new ArrayList();
		
		try {
			
			String providerUrl = "";
			
			if (dnsServer == null || dnsServer.trim().length() == 0) {
				// An empty default server still works, because buildDnsUrl always appends a URL
				// that uses the built-in resolvers.
				dnsServer = System.getProperty("default.dns.server", "");
			}

			LoggingFW.log(LoggingFW.DEBUG, this, "DNS Server = " + dnsServer);
			providerUrl = buildDnsUrl(dnsServer, domainName);
			
			// Prepare environment
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		    env.put (Context.PROVIDER_URL, providerUrl);
			
		    // Read timeouts from system properties
			String timeout = System.getProperty("velronia.dns.timeout");
			String retries = System.getProperty("velronia.dns.retries");

			if (timeout != null) {
				// These JNDI DNS provider keys take effect only when the system properties are
				// set; otherwise the provider defaults apply.
				env.put("com.sun.jndi.dns.timeout.initial", timeout);
		    }
			
			if (retries != null) {
				env.put("com.sun.jndi.dns.timeout.retries", retries);
		    }
			
			// Create an initial directory context			
			InitialDirContext dirContext = new InitialDirContext(env);
			
			// The empty name resolves to the domain embedded in the provider URL.
			Attributes attributes = dirContext.getAttributes("", typeLookup);
			NamingEnumeration ids = attributes.getAll();
			
			while (ids.hasMore() ) {
			  Attribute attribute = (Attribute) ids.next();
				
			  NamingEnumeration records = attribute.getAll();
			  while (records.hasMore()) {
				  
				  Object obj = records.next();
				  
			  	  String value = obj.toString();
				  results.add(value);

				  if (refreshCache) {
					  if (refreshCacheCmd == 1) {
						  DnsRecordCache.getInstance().removeRecord(domainName, value);
					  } else if (refreshCacheCmd == 2) {
						  DnsRecordCache.getInstance().addRecord(domainName, value);
					  } else if (refreshCacheCmd == 3) {
						  DnsRecordCache.getInstance().replaceRecord(domainName, value);
					  }
				  }
			  }
			}
			
			// The result is never empty: it is the found values, "NOTFOUND" or "ERROR".
			if (results.size() == 0) {
				results.add("NOTFOUND");
			}

		} catch (NamingException e) {
			// JNDI failures, including a name that does not exist, are all reported as NOTFOUND
			// rather than ERROR.
			results.add("NOTFOUND");
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Error occurred while communicating with the DNS: " + e.getMessage());
			results.add("ERROR");
		}

		return results;
	}
	
	/**
	 * Given a comma separated string of DNS IP addresses, returns the URL in the following format:<br><br>
	 * 
	 *     "dns://{dnsServer[0]}/{domainName} dns://{dnsServer[1]}/{domainName} ... dns:///{domainName}" <br><br>
	 *     
	 * This allows extra retries. For example, if domainName = "example.com" and dnsServer is "203.0.113.3", the resulting URL is:
	 * <br><br>
	 *     dns://203.0.113.3/example.com dns:///example.com<br><br>
	 *     The last part gives a retry to built-in DNS servers.
	 * 
	 * @param dnsServers
	 * @param domainName
	 * @return the multi-url
	 */
	private String buildDnsUrl(String dnsServers, String domainName) {
		if (dnsServers == null) {
			dnsServers = "";
		}
		StringTokenizer tokenCommaList = new StringTokenizer(dnsServers, ",");

		StringBuffer buff = new StringBuffer(64);
		try {
			while (tokenCommaList.hasMoreTokens()) {
				String dnsServer = tokenCommaList.nextToken().trim();
				buff.append("dns://").append(dnsServer).append("/").append(domainName).append(" ");
			}
		} catch (Exception e) {
			// This should never happen!
			LoggingFW.log(LoggingFW.ERROR, this, "Error occurred while parsing DNS names. Input dns = " + dnsServers + ", domainName = " + domainName + e.getMessage());
			// On a parse failure all server URLs are discarded, and only the fallback URL remains.
			buff.setLength(0);
		}
		
		// Add one dummy URL at the end to give retries to built-in DNS servers
		buff.append("dns://").append("/").append(domainName);
		
		return buff.toString();
	}
		
}
