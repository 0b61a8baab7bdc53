package com.velronia.commons.util.net;

import com.velronia.commons.util.GenericUtils;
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
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Utility class that performs lookup of DNS entries to resolve IP addresses for specified server name.
 * 
 * Class is Singleton. 
 */

public final class DNSLookup {
	
	private static DNSLookup instance=null;
	
	private DNSLookup() {}
	
	
	/**
	 * Returns the provider URL the JNDI DNS factory picks on its own. It is "" if the context
	 * cannot be created and may be null.
	 */
	private static String getDnsProviderUrl() {
		Hashtable env = new Hashtable();
		String url = "";
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		try {
			InitialDirContext ictx = new InitialDirContext(env);
			url = (String) ictx.getEnvironment().get(Context.PROVIDER_URL);
		} catch (NamingException e) {
			LoggingFW.log(LoggingFW.ERROR, "com.velronia.commons.util.net.DNSLookup", e.getMessage(), e);
		}
		return url;
	}
	
	public static String joinDnsServers(String delimiter) {
		String url = getDnsProviderUrl();
		// A null or blank URL is returned unchanged.
		if (url == null || url.trim().length() == 0) return url;
		StringBuffer b = new StringBuffer();
		TokenList tl = new TokenList(url, " ");
		for (int i=0; i<tl.size(); i++) {
			if (i>0) b.append(delimiter);
			b.append(tl.getToken(i).substring(6));
		}
		return b.toString();
	}

	
	
	/**
	 * Not synchronized; the instance holds no state of its own.
	 */
	private static DNSLookup getInstance() {
		if (instance == null) instance = new DNSLookup();  
		return instance;
	}

	/**
	 * Looks up MX records for specified domain. A domain can have numerous MX records. 
	 *
	 * @param dnsServer		Not used; the default DNS server is queried
	 * @param domain		Domain for which we are looking for MX records
	 *
	 * @return list of MX records for the specified domain
	 */
	public static List lookupMxRecords(String dnsServer, String domain) {
		List results = new ArrayList(10);

		// Check with the local dns table first. If there is an override in place defined in the dns table then use that
		LocalDnsTable t = LocalDnsTable.getInstance();
		// A local mapping bypasses DNS entirely. "" means the table has no entry for this domain.
		String localHost = t.getMappedServer(domain,true);

		// If there is a local DNS entry then use it 
		if (localHost.length() > 0) {
			// The mapped server is returned as a single record with priority 10.
			results.add(new MxRecord(10, domain, domain, localHost));
			return results;
		}
		
		// If there is not local entry. Go out to the DNS server for getting the IP address
		// Perform look up to get the MX records  
		List mxRecords = getInstance().queryDns(null, domain, new String[] { "MX" }, false);

		// Prepare for sorting 
		if (comparator == null) comparator = new MxPriorityComparator();
		// Entries look like "10 mx.example.com."; sorting puts the lowest priority first. Sentinel
		// entries have no space and compare equal to everything.
		Collections.sort(mxRecords, comparator);
		
		// This is a temporary object 
		MxRecord record;
		
		for (int i=0; i<mxRecords.size(); i++) {

			// Initially, each MxRecord object does not have the IP address information. 
			record = new MxRecord();
			
			String mxRecord = (String) mxRecords.get(i);
			if (mxRecord == null || mxRecord.length() == 0) continue;
			// queryDns reports failure through these sentinel strings instead of throwing.
			if (mxRecord.equals("ERROR") || mxRecord.equals("NOTFOUND")) continue;
			
			// Save the domain and the host
			String mxHost = mxRecord.substring(mxRecord.indexOf(" ") + 1, mxRecord.length());
			record.setHost(domain);
			record.setTargetName(mxHost);

			try {
				// The record starts with the priority followed by a space and the host
				record.setPriority(Integer.parseInt(mxRecord.substring(0, mxRecord.indexOf(" "))));
			} catch (NumberFormatException nfe) {
				// The record is still kept, with priority 10.
				record.setPriority(10);
				LoggingFW.log(LoggingFW.WARN, "com.velronia.commons.util.net.DNSLookup", "Invalid priority found for MX record. " + mxRecord);
			}

			// Resolve IP address for the MX record
			
			String dns[] = { "A" };
			List equipIPList;

			// Strip off the trailing dot, if any 
			String tmpHost = mxHost.endsWith(".") ? mxHost.substring(0, mxHost.length()-1) : mxHost;

			// If the entry is IP address then no need to go out to the DNS server b/c it makes no sense to ask for an IP addressto look up an IP address 
			if (GenericUtils.isIpv4Address(tmpHost)) {
				equipIPList = new ArrayList(1);
				equipIPList.add(tmpHost);
			} else {
				// mxHost is queried with its trailing dot, if any.
				equipIPList = getInstance().queryDns(null, mxHost, dns, false);
			}

			// Add as many IP address as needed 
			for (int k=0; k<equipIPList.size(); k++) {
				String s = (String) equipIPList.get(k);
				if (s == null || s.length() == 0) continue;
				if (s.equals("ERROR") || s.equals("NOTFOUND")) continue;

				// One record is added per resolved address.
				record.setText(s);
				results.add(record);
				
				// Start a new object so the IP address of the record just added is not over-written. 
				record = new MxRecord(record.getPriority(), record.getHost(), record.getTarget(), "");
			}
			
		}

		return results;
	}
	

	/**
	 * Queries the DNS. It takes advantage of the DNS resolution feature offered by java.<br>
	 * 
	 * @param servers			Comma-separated list of ips or host names where we can find the DNS.
	 * If none is provided, the value of the default.dns.server system property is used.<br>
	 * @param target		The name of the server being resolved.
	 * @param dns			The type of query. To find IP address, set this to {"A"}. For name of DNS 
	 * server set this to {"NS"}. For TXT record, set this to {"TXT"}.
	 *
	 * @param testMode		Not used
	 *
	 * @return list of IP addresses for the target Server
	 */
	private List queryDns(String servers, String target, String dns[], boolean testMode) {
		String targetType = "";

		if(dns[0].equals("MX")){
			targetType = "MX";
		}else if(dns[0].equals("A")){
			targetType = "A";
		}else if(dns[0].equals("TXT")){
			targetType = "TXT";
		}

		List ips = new ArrayList(10);

		try {
			String result = "";

			if(targetType.equals("MX")){
				result = "";
			}
			// If no servers are provided, try to retrieve the distributed servers value
			if (servers == null || servers.trim().length() == 0) {
				servers = System.getProperty("default.dns.server", "");
			}

			LoggingFW.log(LoggingFW.DEBUG, this, "DNS Server = " + servers);
			
			// The target domain goes into the provider URL, which is why getAttributes below is
			// given an empty name.
			String env = buildDnsUrl(servers, target);

			Hashtable jndiEnv = new Hashtable();
			jndiEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			jndiEnv.put(Context.PROVIDER_URL, env);
			DirContext ictx = new InitialDirContext(jndiEnv);

			Attributes mattr = ictx.getAttributes(result, dns);
			NamingEnumeration e1 = mattr.getAll();
			// Every value of every returned attribute is added as a string. An MX value reads, for
			// example, "10 mx.example.com.".
			while(e1.hasMore()) {

				Attribute attr = (Attribute) e1.next();
				NamingEnumeration e2 = attr.getAll();
				while (e2.hasMore()) {
					String s = e2.next().toString();
					ips.add(s);
				}
			}

			// Callers see "NOTFOUND" or "ERROR" rather than an empty list or an exception.
			if (ips.size() == 0) ips.add("NOTFOUND");  // Return not found if no IP address
			
		} catch (NamingException ne) {
			// Any naming failure, including a nonexistent domain, counts as not found.
			ips.add("NOTFOUND");  // Return not found if no IP address
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Error occurred while communicating with the DNS: " + e.getMessage());
			ips.add("ERROR");  // Return error if there was one 
		}

		return ips;
	}


	/** 
	 * This method builds the DNS url to look up: one "dns://server/domain" entry per
	 * server, followed by a default "dns:///domain" entry.
	 */
	private String buildDnsUrl(String sDnsServersNames, String domainName) {

		StringBuffer sbDns = new StringBuffer(64);

		if (sDnsServersNames == null) sDnsServersNames = "";
		StringTokenizer st = new StringTokenizer(sDnsServersNames, ",");

		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				s = s.trim();

				sbDns.append("dns://");
				sbDns.append(s);
				sbDns.append("/");
				sbDns.append(domainName);
				sbDns.append(" ");

			}
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this , "Error occurred while parsing DNS names. Input dns = " + sDnsServersNames + ", domainName = " + domainName + e.getMessage());
			// On error the partial list is discarded, and only the default entry is left.
			sbDns.setLength(0);
		}

		// Add a default
		sbDns.append("dns://");
		sbDns.append("/");
		sbDns.append(domainName);

		return sbDns.toString();
	}

	/** Allows for sorting the mail servers in ascending order of priority */
	private static MxPriorityComparator comparator = new MxPriorityComparator();
		
}
