/*
 * Handles the log path browse button. It opens a file chooser on the dialog and, when a file is
 * picked, writes that file's absolute path into logPathField and re-evaluates OK. A cancelled
 * chooser changes nothing.
 */
package com.velronia.syncrify.client.prepost;

import com.velronia.archive.CommonUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class LogPathBrowseListener implements ActionListener {
	private PrePostDialog dialog;

	LogPathBrowseListener(PrePostDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent evt) {

		CommonUtils.runInBackground(dialog, true);

		File outFile = CommonUtils.chooseFile(dialog, "", "", true, 1);
						
		if (outFile != null) {	
			dialog.logPathField.setText(outFile.getAbsolutePath());
			dialog.updateOkState();
		}
		CommonUtils.setWaitCursor(dialog, false);
	}
}
