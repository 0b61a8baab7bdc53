/*
 * Runs the file diff. If the profile is missing on the server or the check throws IOException, it
 * shows an error; otherwise it calls diffTree. After either path it clears the wait cursor and
 * hides and disposes the client's diff report dialog.
 */
package com.velronia.syncrify.client;

import java.io.IOException;

import com.velronia.archive.CommonUtils;

final class DiffRunner implements Runnable {

	private SyncrifyClient client = null;

	DiffRunner(SyncrifyClient client) {
		this.client = client;
	}

	public void run() {
		try {
			if (!client.profileExistsOnServer()) {
				CommonUtils.showError(SyncrifyClient.getInstance(),
						Messages.getInstance().getString("ERROR_NO_PROFILE_FILE_DIFF"));
			} else {
				client.diffTree();
			}
		} catch (IOException ex) {
			CommonUtils.showError(SyncrifyClient.getInstance(), Messages.getInstance()
					.getFormatted("ERROR_UNABLE_2RUN_FILE_DIFF", ex.getMessage()));
		}
		CommonUtils.setWaitCursor(this.client.diffReportDialog, false);

		// Close the diff report dialog
		this.client.diffReportDialog.setVisible(false);
		this.client.diffReportDialog.dispose();
		// Nulled so the client no longer refers to the disposed dialog.
		this.client.diffReportDialog = null;
	}
}
