/*
 * Looks up the local host name through InetAddress, giving an empty string when it can't be
 * resolved.
 */
package com.velronia.crypto;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostInfo {
	
	long gentime;
	
	public HostInfo() {
		
	}
	
	public static String getLocalHostName() {
		String hostName = "";
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			hostName = "";
		}
		return hostName;
	}

	HostInfo(EntryRegistry owner) {
	}

}
