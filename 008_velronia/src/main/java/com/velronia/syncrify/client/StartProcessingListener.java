/*
 * Start button handler: validates the password and path, then runs a ProcessingTask on a new
 * thread so the conversion does not block the Swing event thread.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.velronia.archive.CommonUtils;

final class StartProcessingListener implements ActionListener {
	private EncryptDecryptDialog dlg;

	StartProcessingListener(EncryptDecryptDialog dlg) {
		this.dlg = dlg;
	}

	@Override
	public final void actionPerformed(ActionEvent ae) {
		// Validate
		final String password = dlg.getPassword();
		// A whitespace-only password is rejected, and length is checked untrimmed, so 16
		// characters pass and 17 fail; the first rule that fails shows its error and stops.
		if (password == null || password.trim().length() == 0) {
			CommonUtils.showError(dlg, Messages.getInstance().getString("ERROR_ENC_PWD_BLANK"));
			return;
		} else if (password.length() > 16) {
			CommonUtils.showError(dlg, Messages.getInstance().getString("ERROR_ENC_PWD_GT16"));
			return;
		} else if (dlg.folderField.getText().trim().length() == 0) {
			CommonUtils.showError(dlg, Messages.getInstance().getString("ERROR_NO_FILE_FOLDER_SELECTED"));
			return;
		}
		
		ProcessingTask task = new ProcessingTask(dlg);
		new Thread(task).start();
	}
}
