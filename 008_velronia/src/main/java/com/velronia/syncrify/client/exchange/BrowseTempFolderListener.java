/*
 * Handles the second browse button of the settings dialog, letting the user pick a file or folder
 * and putting its absolute path into the Exchange installation directory field.
 */
package com.velronia.syncrify.client.exchange;

import com.velronia.archive.CommonUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

final class BrowseTempFolderListener implements ActionListener {

	private ExchangeSettingsDialog dialog;

	public BrowseTempFolderListener( ExchangeSettingsDialog d) {
		dialog = d;
	}

	public final void actionPerformed(ActionEvent actionevent) {
		ExchangeSettingsDialog e = dialog;
		{
			CommonUtils.runInBackground( dialog, true);
			File folder;
			if ((folder = CommonUtils.chooseFile(dialog, "", "", true, JFileChooser.FILES_AND_DIRECTORIES)) != null) {
				// When chooseFile returns null the field keeps its current text.
				e.installDirField.setText(folder.getAbsolutePath());
			}
			// Restores the normal cursor whether or not a folder was chosen.
			CommonUtils.setWaitCursor( dialog, false);
		}
	}
}
