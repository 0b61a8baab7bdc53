/*
 * Operations to download a numbered version of a file with a password, and to show a titled
 * message.
 */
package com.velronia.ajaxfe.client;

public interface VersionDialogHandler {
	public void downloadVersionedFile(String fileName, int fileVersionNumber, String password);

	public void showMessage(String title, String message);
}
