package com.velronia.crypto;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostInfo {
	
	long timestamp;
	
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

	HostInfo(HostInfoOwner owner) {
	}

}
