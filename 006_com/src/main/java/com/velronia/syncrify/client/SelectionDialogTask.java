/*
 * Shows a profile list dialog over the given dialog, copies the chosen profile name into the
 * profile name field, and then clears the wait cursor.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;

import java.util.List;

import javax.swing.JDialog;

final class SelectionDialogTask implements Runnable {
	private CreateProfileDialog owner;
	private final JDialog dialog;
	private final List items;
	
	SelectionDialogTask( CreateProfileDialog owner, final JDialog d, final List l) {
		this.owner=owner;
		this.dialog=d;
		this.items=l;
	}
	
	public final void run() {
		ProfileListDialog wnd = new ProfileListDialog( dialog );
		wnd.addProfiles( items );
		String selected = wnd.showAndGetSelection();
		// With a null selection the name field keeps its current text.
		if ( selected != null ) {
			owner.profileNameField.setText(selected);
		}
		wnd.dispose();
		
		CommonUtils.setWaitCursor( dialog, false); 
	}
}
