/*
 * Holds one MX result: a priority, a domain, a host that may end in a dot, and record text that
 * toString reads back. compareTo sorts records with lower priority values first.
 */
package com.velronia.commons.util.net;

/**
 * Holds an MX record for a lookup. Is comparable for the sake of sorting
 */
public final class MxRecord implements Comparable {
	
	private int priority;
	private String domain;
	private String host;
	private String record;
	
	public MxRecord() {}
	
	public MxRecord(int priority, String domain, String host, String record) {
		this.priority = priority;
		this.domain = domain;
		this.host = host;
		this.record = record;
	}
	
	public String getDomain() {
		return domain;
	}
	public String getHost() {
		return host;
	}
	/**
	 * Strips one trailing dot, so "mail.example.org." gives "mail.example.org"; a null host stays
	 * null.
	 */
	public String getHostName() {
		if (host == null) return null;
		return host.endsWith(".") ? host.substring(0, host.length()-1) : host;
	}
	public int getPriority() {
		return priority;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public void setRecord(String record) {
		this.record = record;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public String toString() {
		if (record == null) return "";
		return record;
	}
	
	/**
	 * If this priority is 10 and the other is 20, the result is -1, so this record sorts first;
	 * equal priorities give 0.
	 */
	public int compareTo(Object o) {
		MxRecord r = (MxRecord) o;
		if (r.priority < this.priority) return 1;
		if (r.priority > this.priority) return -1;
		return 0;
	}

}
