/*
 * Lets the user pick a path for the encrypt dialog. The chosen file's absolute path goes into the
 * dialog's path field, and the subfolder box is enabled only for a directory.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;

import com.velronia.archive.CommonUtils;

final class FolderPickerListener implements ActionListener {

	private EncryptDialog owner;
	private final JDialog dialog;	
	FolderPickerListener(EncryptDialog owner, JDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	public void actionPerformed(ActionEvent ae) {
		File f = CommonUtils.chooseFile(dialog, null, "", true, 3);
		// A null result, such as a cancelled chooser, leaves the field and checkbox unchanged.
		if (f != null) {
			this.owner.pathField.setText(f.getAbsolutePath());
			this.owner.includeSubFoldersBox.setEnabled(f.isDirectory());
		}
	}
}
