package com.velronia.syncrify.client;

import java.util.List;

import javax.swing.JDialog;

/**
 * Runs on the event dispatch thread: shows the profile chooser and copies the chosen name into the
 * profile name field.
 */
final class NewProfileDialog$9 implements Runnable {
	
	private NewProfileDialog owner;
	private final JDialog parent;
	private final List profiles;
	
	NewProfileDialog$9(NewProfileDialog ownerDialog, JDialog parentDialog, List profileList) {
		owner = ownerDialog;
		parent = parentDialog;
		profiles = profileList;
	}

	public final void run() {
		ProfileChooser dialog = new ProfileChooser(parent);
		dialog.setProfiles(profiles);
		String selected = dialog.getSelectedValue();
		// A null selection leaves the name the user typed unchanged.
		if (selected != null) {
			owner.profileNameField.setText(selected);
		}
		dialog.dispose();
		// Clears the busy state set when the fetch started, whether or not a profile was chosen.
		ClientSupport.ClientUtils.setBusy(parent, false);
	}
}
