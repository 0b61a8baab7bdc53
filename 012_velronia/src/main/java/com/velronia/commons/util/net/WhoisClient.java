package com.velronia.commons.util.net;

import com.velronia.ajaxfe.netutil.RegexUtil;

import java.io.IOException;

/**
 * Provides WHOIS information
 * 
 *      
 */
public final class WhoisClient extends TextSocketClient {

	/**
	 * Constructor
	 */
	public WhoisClient() {
		super();

		// Sets the default port for connectDefaultPort, which overrides the value set by the
		// parent constructor.
		setTimeout(43);
	}
	
	/**
	 * Queries the referred server and prefixes its answer with a redirect note; returns the
	 * original data if the referred query fails.
	 * 
	 * @param hostName
	 * @param serverName
	 * @param iteration
	 * @param data
	 * @param anotherServer
	 * @return whois information
	 */
	private String followReferral(String hostName, String serverName, int iteration, String data, String anotherServer) {

		String newData;
		// The iteration is increased on each referral, and the chain stops after 5 levels, which
		// yields "RecursiveError".
		if ((newData = queryWhois(hostName, anotherServer, iteration + 1)) != null && !newData.equals("RecursiveError")) {
			newData = "Redirected from " + serverName + " to " + anotherServer + "\r\n\r\n" + newData;
			return newData;
		}
		
		return data;
		
	}
	
	/**
	 * Get information for the given host
	 * 
	 * @param hostName
	 * @param serverName not used; the server is chosen from the host name
	 * @return whois information
	 */
	
	public final String whois(String hostName, String serverName) {
		return queryWhois(hostName, null, 1);
	}

	/**
	 * Get whois information for the given host
	 * 
	 * @param hostName
	 * @param serverName
	 * @param iteration 
	 * @return whois information
	 */
	
	private String queryWhois(String hostName, String serverName, int iteration) {
		
		if (iteration > 5) {
			return "RecursiveError";
		}

		final String domainName = hostName.toLowerCase();
		boolean applyReferral = true;
		
		// Figure out the name of the server to use
		if (serverName == null || serverName.trim().length() == 0) {
			if (domainName.endsWith(".com")) {
				serverName = "whois.internic.net";
			} else if (domainName.endsWith(".net")) {
				serverName = "whois.internic.net";
			} else if (domainName.endsWith(".org")) {
				serverName = "whois.publicinterestregistry.net";
			} else if (domainName.endsWith(".edu")) {
				serverName = "whois.educause.net";
			} else if (domainName.endsWith(".biz")) {
				serverName = "whois.neulevel.biz";
			} else if (domainName.endsWith(".info")) {
				serverName = "whois.afilias.info";
			} else if (domainName.endsWith(".us")) {
				serverName = "whois.nic.us";
			} else if (domainName.endsWith(".uk")) {
				serverName = "whois.nic.uk";
			} else if (domainName.endsWith(".ca")) {
				serverName = "whois.cira.ca";
			} else if (domainName.endsWith(".de")) {
				serverName = "whois.nic.de";
			} else if (domainName.endsWith("ws")) {
				serverName = "whois.nic.ws";
			} else if (domainName.endsWith("au")) {
				serverName = "whois.aunic.net";
			} else if (domainName.endsWith("in")) {
				serverName = "whois.ncst.ernet.in";
			} else if (domainName.endsWith("nu")) {
				serverName = "whois.nic.nu";
			} else {
				serverName = "whois.arin.net";
				// Answers from ARIN are returned as they are, without following any referral.
				applyReferral = false;
			}
		}
		
		try {
			connectDefaultPort(serverName);
			String data ;
			if (serverName.equalsIgnoreCase("whois.arin.net")) {
				// ARIN expects the "+ " prefix before the query.
				data = sendRequest(false, "+ " + domainName);
			} else {
				data = sendRequest(false, domainName);
			}
			
			if (!applyReferral) {
				return data;
			} 
			
			String anotherServer;
			
			String substr = RegexUtil.find(data, "ReferralServer: whois[\\S]*");
			if (substr != null && substr.length() > 0 ) {
				substr = substr.substring(16);
				if (substr != null && substr.length() > 0 ) {
					anotherServer = substr;
					if (!anotherServer.equals("whois.arin.net")) {
						return followReferral(domainName, serverName, iteration, data, anotherServer);
					}
				}
			}
			
			if ((substr = RegexUtil.find(data, "Whois Server: whois[\\S]*")) != null && substr.length() > 0) {
				// Removes "Whois Server: ", which is 14 characters, to leave the server name.
				anotherServer = substr.substring(14);
				if (!anotherServer.equals("whois.arin.net")) {
					return followReferral(domainName, serverName, iteration, data, anotherServer);
				}
			}
			
			return data;
			
		} catch (IOException e) {
			// Connection failures come back as this text rather than as an exception. The socket
			// is never closed on any path.
			return "Could not connect to WHOIS server";
		}
	}
}
