/*
 * Holds per-client settings: a thread limit, a temp path and a list of ping details, all set and
 * read through plain accessors.
 */
package com.velronia.syncrify.bean;

import java.util.List;

/**
 * <p>
 * Holds the options that are specific to a client
 * </p>
 * 
 */
public class ActiveClientDetailBean {
	private int maxClientThread;
	/**
	 * This is a raw List, so its element type is not enforced here.
	 */
	private List pingDetailsForProfile;
	private String tempPathOnClient;

	public int getMaxClientThread() {
		return this.maxClientThread;
	}

	public List getPingDetailsForProfile() {
		return this.pingDetailsForProfile;
	}

	public String getTempPathOnClient() {
		return this.tempPathOnClient;
	}

	public void setMaxClientThread(int i) {
		this.maxClientThread = i;
	}

	public void setPingDetailsForProfile(List list) {
		this.pingDetailsForProfile = list;
	}

	public void setTempPathOnClient(String string) {
		this.tempPathOnClient = string;
	}
}
