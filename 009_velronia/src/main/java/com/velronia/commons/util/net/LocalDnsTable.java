package com.velronia.commons.util.net;

import com.velronia.ajaxfe.netutil.NewCustomerHolder;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Reads the local DNS file that define local overrides linking a <b>domain</b> to a <b>server</b>.<br>
 * Each entry maps a domain to one or more comma-separated servers. The key ALLDOMAINS
 * gives the servers used for domains without an entry of their own.
 */
final public class LocalDnsTable {
	
	/** Singleton instance of this object */
	private static LocalDnsTable instance=null;
	
	/** Domain to server mappings read from the local DNS file */ 
	private Hashtable hosts;
	private List overrides = new ArrayList();
	
	public LocalDnsTable() {
		this.hosts = new Hashtable();
	}
	/**
	 * Lazy and not synchronized. The file is read once on first use, so later edits to it are not
	 * seen. The path comes from local.dns.file, default "hosts.txt" relative to the working
	 * directory.
	 */
	public static LocalDnsTable getInstance() {
		
		if (instance == null) {
			instance = new LocalDnsTable();
		
			// Read in from the file	
			String fileName = System.getProperty("local.dns.file", "hosts.txt");
			File localDnsFile = new File(fileName);
			// If the file does not exsist then use the default dns server
			if (!localDnsFile.exists()) {
				LoggingFW.log(LoggingFW.DEBUG, instance, "No local DNS file found will use the default DNS server to resolve IP addresses. ");
			} else {
				// Load it up 	
				Properties p = new Properties();			
				try {
				    // Standard Properties format, one "domain=server1,server2" per line.
				    p.load(new FileInputStream(localDnsFile));
				
					// Add those records read form the file
					String d, h;
					// Add in the servers in the file
					for (Enumeration enumer = p.propertyNames(); enumer.hasMoreElements();) {
					    
					    d = (String)enumer.nextElement();
						if (d.trim().length() == 0) continue;
					    h = p.getProperty(d);
					    
					    // Keys are stored as written, but lookups lowercase the domain, so only
					    // lowercase keys match, apart from ALLDOMAINS.
					    instance.hosts.put(d, h);
					}
				} catch (IOException ex) {
					// Entries are added only after a full load, so a read failure leaves the table
					// empty. The instance is kept, and the file is not retried.
					LoggingFW.log(LoggingFW.WARN, instance, "Could not load local dns file for MX records");
				}				
				
			}
		}

		return instance;
		
	}

	/**
	 * Returns the server mapped to the given domain. When more than one server handles
	 * the same domain, one of them is picked at random. 
	 */
	public final String getMappedServer(String domainName, boolean immediateUpdate) {
		
		// See if we have an override; if we do use that
		for (int i=0; i<this.overrides.size(); i++) {
			// The first holder with a non-null user name wins over every file entry.
			NewCustomerHolder nch = (NewCustomerHolder) overrides.get(i);
			String userName = nch.getUserName();
			if (userName != null) return userName;
		}

		String temp = (String) hosts.get(domainName.toLowerCase());
		// Check if there is a default value in case one was not found for the specified domain name
		if (temp == null) {
			temp = (String) hosts.get("ALLDOMAINS");
		}		
		
		if (temp == null) {
			// An empty string, never null, signals no mapping.
			return "";
		}

		// If we have more than one server to send the message to pick one of them at random
		if (temp.indexOf(",") > 0) {
				
			TokenList tl = new TokenList(temp, ",");

			// Get a random token
			String h = tl.getToken(GenericUtils.randomInt(0, tl.size()-1)).trim();
			
			return h;
			
		} else {
			return temp;
		}
				
	}

}
