/*
 * Action listener for the dialog's browse button: it shows a folder chooser over the parent
 * component and writes the chosen folder's absolute path into the folder field.
 */
package com.velronia.syncrify.client;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import com.velronia.archive.CommonUtils;

/**
 * When browse button is pushed
 */
final class BrowseListener implements ActionListener {
	private final Component parentComponent;
	private RestoreByDaysDialog dialog;
	
	BrowseListener( RestoreByDaysDialog dialog, Component parentComponent ){ 
		this.dialog = dialog; 
		this.parentComponent = parentComponent;
	}

	public final void actionPerformed( ActionEvent e ) { 
		File folder = CommonUtils.chooseFile( parentComponent, "", "", false, 2 );
		
		// A cancelled chooser gives null, which leaves the field unchanged.
		if ( folder != null ) dialog.folderField.setText( folder.getAbsolutePath());
	}
	
}
