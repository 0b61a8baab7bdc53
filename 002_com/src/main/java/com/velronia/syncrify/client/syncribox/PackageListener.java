package com.velronia.syncrify.client.syncribox;

import java.util.List;

public interface PackageListener {

	/**
	 * Called when package is ready. 
	 * @param name - Name of the package
	 * @param password - Password to the package
	 * @param recipientEmail - Recipient's email to send message to  
	 * @param urls - List of files to send 
	 * @param sendEmail - If true, then send email 
	 */
	void onPackageReady(String name, String password, String recipientEmail, List<String> urls, boolean sendEmail);

	/**
	 * Called when current status changes
	 * @param uploadingNow
	 */
	void onStatusChanged(boolean uploadingNow);

	/**
	 * Receives the url and password of an upload together with the public link that was created
	 * for it.
	 */
	void onLinkCreated(String url, String password, String publicLink);

}
