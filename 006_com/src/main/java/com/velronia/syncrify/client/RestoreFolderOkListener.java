/*
 * Handles OK on the restore-path dialog: if the restore option is selected, it requires a
 * non-blank, existing path and stores it as the selected file; then it confirms and hides the
 * dialog.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import com.velronia.archive.CommonUtils;

/*---------------------------------------------------------------------------------
	Listener for event(s)
		+ Click of "OK"
---------------------------------------------------------------------------------*/
final class RestoreFolderOkListener implements ActionListener {

	private RestorePathDialog owner = null;
	
	RestoreFolderOkListener( RestorePathDialog owner ) {
		this.owner = owner;
	}

	public void actionPerformed( ActionEvent ae) {
		
		// Otherwise no path is checked and selectedFile keeps whatever value it had.
		if ( owner.restoreButton.isSelected() == true ) {
			// The path field has to have something
			if ( owner.pathField.getText().trim().length() == 0 ) {
				CommonUtils.showError(owner.owner, Messages.getInstance().getString("ERROR_FOLDER_MISSING_4_RESTORE"));
				// Returning here leaves the dialog open and unconfirmed for another try.
				return;
			}
			
			// Also the path has to exist
			File f = new File ( owner.pathField.getText() );
			if ( f.exists() == false ) {
				CommonUtils.showError(owner.owner, Messages.getInstance().getFormatted("ERROR_NOT_VALID_PATH", owner.pathField.getText()));
				return;
			}	
			owner.selectedFile = f;
		}
		
		owner.confirmed = true;
		owner.setVisible(false);	
	}
}
