/*
 * Handles the Browse button: the user picks a file or folder, its absolute path goes into the
 * dialog's path field, and the subfolder checkbox is enabled only for a folder.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;

import com.velronia.archive.CommonUtils;

final class BrowseFileListener implements ActionListener {

	private final JDialog parent;
	private EncryptDecryptDialog dlg;
	
	BrowseFileListener(EncryptDecryptDialog dlg, JDialog parent) {
		this.dlg = dlg;
		this.parent = parent; 
	}
	
	@Override
	public final void actionPerformed(ActionEvent ae) {
        File file;
        // A null result from the chooser leaves the field and checkbox unchanged.
        if ((file = CommonUtils.chooseFile(parent, null, "", true, 3)) != null) {
        	dlg.folderField.setText(file.getAbsolutePath());
        	dlg.includeSubFolders.setEnabled(file.isDirectory());
        }
	}
}
