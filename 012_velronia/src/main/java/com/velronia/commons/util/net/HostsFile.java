/*
 * Maps a host name to a server address using a properties file of domain=server[,server...] lines,
 * which the first getInstance call loads into a shared map. resolveHost asks the registered
 * ServerProvider objects first, then looks up the lower-cased host, then the ALLDOMAINS entry, and
 * picks one server at random from a comma list. An empty string means there is no mapping, and
 * DnsLookup.lookupMx uses any non-empty result in place of a DNS query.
 */
package com.velronia.commons.util.net;

import com.velronia.ajaxfe.util.ServerProvider;
import com.velronia.commons.util.FormatUtil;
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
 * Parses a file in the following format: <br>
 * 
 * domainName=server[,server,server ...]
 * 
 * 
 *     
 */
public final class HostsFile {

	/**
	 * Keys are stored exactly as written in the file, while resolveHost looks up the lower-cased
	 * host.
	 */
	private Hashtable hosts;
	private static HostsFile instance = null;
	private List providers = new ArrayList();

	/**  
	 * Default object constructor. 
	 */
	public HostsFile() {
		hosts = new Hashtable();
	}

	/**
	 * Get the instance of this object
	 * 
	 * @return HostsFile
	 */
	public static HostsFile getInstance() {

		if (HostsFile.instance == null) {
			HostsFile.instance = new HostsFile();
			
			String fileName = System.getProperty("local.dns.file", "hosts.txt");
			
			File file = new File(fileName);
			
			// A missing file leaves the map empty, so resolveHost returns "" unless a provider
			// answers.
			if (!file.exists()) {
				LoggingFW.log(LoggingFW.DEBUG, HostsFile.instance, "No local DNS file found will use the default DNS server to resolve IP addresses. ");
			} else {
		
				Properties props = new Properties();
				
				try {
					
					props.load(new FileInputStream(file));
					
					Enumeration enumer = props.propertyNames();
					
					String domainName;
					String server;
					while (enumer.hasMoreElements()) {
						domainName = (String) enumer.nextElement();
						if (domainName.trim().length() == 0) {
							continue;
						}
						
						server = props.getProperty( domainName );
						
						HostsFile.instance.hosts.put( domainName, server );
					}
					
				} catch (IOException e) {
					LoggingFW.log(LoggingFW.WARN, HostsFile.instance, "Could not load local dns file for MX records");
				}
				
			}
		}

		return HostsFile.instance;
	}
	
	/**
	 * Resolve a Given host
	 * 
	 * @param host
	 * @param ignoreError
	 * @return IP
	 */
	public final String resolveHost(String host, boolean ignoreError) {
		
		String server;
		// The first provider that returns a non-null server wins, whatever host was asked for.
		for (int i = 0; i < providers.size(); i++) {
			 server = ((ServerProvider) providers.get(i)).getServer(); 
			if (server != null) {
				return server;
			}
		}
		
		server = (String) hosts.get(host.toLowerCase());

		if (server == null) {
			server = (String) hosts.get("ALLDOMAINS");
		}
		
		if (server == null) {
			return "";
		} else {
			// A comma at index 0 is not split. For "a, b" the tokens are "a" and " b", and the
			// trimmed token at randomBetween(0, 1) is returned.
			if (server.indexOf(",") > 0) { // Randomly select if multiple; load balance
				TokenList tokens = new TokenList(server, ",");
				server = tokens.getToken( FormatUtil.randomBetween(0, tokens.size() - 1) ).trim(); 
			}
		}
		
		return server;
	}

}
