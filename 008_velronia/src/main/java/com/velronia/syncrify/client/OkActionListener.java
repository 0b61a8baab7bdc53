package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.velronia.archive.CommonUtils;

/**
 * 
 * Class to perform the OK event
 * 
 */
final class OkActionListener implements ActionListener {
	private RestorePathDialog dialog;

	OkActionListener(RestorePathDialog dialog) {
		super();
		this.dialog = dialog;
    }

	public final void actionPerformed(ActionEvent e) {
		// Validate if any of destination fields are empty
		for (int i = 0; i < dialog.pathTable.getRowCount(); i++) {
			if (dialog.pathTable.getPath(i).trim().length() == 0) {
				CommonUtils.showError(dialog, Messages.getInstance().getString("LBL_RESTORE_PROFILE"));
				return;
			}

		}

		// Confirms and closes the dialog.
		dialog.confirmed = true;
		dialog.setVisible(false);
    }
}
