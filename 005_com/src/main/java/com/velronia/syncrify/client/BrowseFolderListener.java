package com.velronia.syncrify.client;

import com.velronia.crypto.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;

/**
 * Lets the user pick the file or folder to process; sub-folders can only be included for a
 * folder.
 */
final class BrowseFolderListener implements ActionListener {
	private EncryptDialog owner;
	private JDialog parent;

	BrowseFolderListener(EncryptDialog owner, JDialog parent) {
		this.owner = owner;
		this.parent = parent;
	}

	public final void actionPerformed(ActionEvent e) {
		File f = FileUtils.chooseFile(parent, null, "", true, 3);
		if (f != null) {
			owner.pathField.setText(f.getAbsolutePath());
			owner.includeSubfoldersBox.setEnabled(f.isDirectory());
		}
	}
}
