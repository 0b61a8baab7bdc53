/*
 * Shows the fetched profiles in a ProfileListDialog over the parent, copies any chosen name into
 * the owner's profile name field, then disposes the list and clears the busy state raised by
 * NewProfileDialog.startFetchProfiles.
 */
package com.velronia.syncrify.client;

import app.crypt.ClientUtils;
import java.util.List;

import javax.swing.JDialog;

final class ChooseProfileTask implements Runnable {
	
	private NewProfileDialog owner;
	private final JDialog parent;
	private final List profiles;
	
	ChooseProfileTask(NewProfileDialog ownerDialog, JDialog parentDialog, List profileList) {
		owner = ownerDialog;
		parent = parentDialog;
		profiles = profileList;
	}

	public final void run() {
		ProfileListDialog dialog = new ProfileListDialog(parent);
		dialog.addProfiles(profiles);
		String selected = dialog.showAndGetSelection();
		if (selected != null) {
			owner.profileNameField.setText(selected);
		}
		dialog.dispose();
		ClientUtils.setBusy(parent, false);
	}
}
