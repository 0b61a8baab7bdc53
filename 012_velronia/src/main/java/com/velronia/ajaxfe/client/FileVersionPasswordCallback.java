/*
 * Receives the server's answer to a version password check, then either starts the download of the
 * chosen version or reports an error through the dialog's download handler.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

final class FileVersionPasswordCallback implements AsyncCallback {

	private FileVersionDialog dialog;

	private final int versionNumber;

	FileVersionPasswordCallback(FileVersionDialog dialog, int versionNumber) {
		this.dialog = dialog;
		this.versionNumber = versionNumber;
	}

	public final void onFailure(Throwable cause) {
		this.dialog.downloadHandler.showMessage("Error", cause.getMessage());
	}

	public final void onSuccess(Object result) {
		Boolean flag = (Boolean) result;
		// True means the password matched, so the password box text is read again and sent with
		// the stored version number.
		if (flag.booleanValue())
			dialog.downloadVersion(versionNumber, this.dialog.passwordBox.getText());
		else
			this.dialog.downloadHandler.showMessage("Error", "Incorrect password");
	}

}
