package com.velronia.syncrify.client.syncribox;

/**
 * Told how far the upload of a shared package has come, and the public link of the package once
 * the server has made it.
 */
public interface PublicLinkListener {

	/**
	 * @param percentDone 0 to 100; 2000 hides the progress
	 */
	public void updatePercentDone(int percentDone);

	public void publicLinkCreated(String publicLink);
}
