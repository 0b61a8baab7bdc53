/*
 * Lets the user pick a path for the restore-path dialog, with the chooser parented to the dialog's
 * owner frame, and copies the chosen file's absolute path into the dialog's path field.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFrame;

import com.velronia.archive.CommonUtils;

final class PathBrowseListener implements ActionListener {
	
	private RestorePathDialog owner;

	PathBrowseListener( RestorePathDialog owner ) {
		this.owner = owner;
	}
	public void actionPerformed( ActionEvent ae ) {
		JFrame jf = this.owner.owner;
		File f = CommonUtils.chooseFile ( jf, null, "", true, 2);
		// On a null result the field keeps its old text.
		if ( f != null ) {
			this.owner.pathField.setText(f.getAbsolutePath());
		}
	}
}
