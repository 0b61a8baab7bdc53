/*
 * Shows profile names in a modal list and returns the one chosen. The caller adds names with
 * addProfiles and then calls showDialog, which blocks in setVisible. It stays blocked until
 * selectProfile reads the selected row into selectedProfile and hides the dialog.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.velronia.ui.renderer.ImageListCellRenderer;

public final class ProfileListDialog extends JDialog {

	private JPanel panel = new JPanel();
	/**
	 * Stays null unless selectProfile runs, so closing the window without choosing returns null.
	 */
	String selectedProfile;
	JList profileList;
	
	Vector profiles;

	public ProfileListDialog(JDialog owner) {
		super( owner, true );
		
		getContentPane().add(panel);
		panel.setPreferredSize(new Dimension(200,250 ));
		panel.setLayout( new BorderLayout() );
		this.setTitle( MessageBundle.getInstance().getString( "LBL_AVAILABLE_PROFILES"));
		pack();

		setLocationRelativeTo( owner );
		
		profiles = new Vector();
		this.profileList = new JList(profiles);
		JScrollPane scrollPane = new JScrollPane(profileList);
		panel.add(scrollPane);
		profileList.addMouseListener( new ProfileListMouseListener(this));
		ImageIcon usabledroplistimage;
		try {
			// A missing image makes getSystemResource return null and the ImageIcon constructor
			// throw, so the list keeps its default renderer.
			usabledroplistimage = new ImageIcon(ClassLoader.getSystemResource("images/profile.gif"));
			ImageListCellRenderer imageRenderer = new ImageListCellRenderer(usabledroplistimage);
			profileList.setCellRenderer(imageRenderer);
		} catch (Exception e) {
			// Don't set image; choose default.
		}
		
	}

	public final String showDialog() {
		
		this.setVisible(true);
		return selectedProfile;
	}
	@SuppressWarnings("unchecked")
	public final void addProfiles(Collection profileList) {
		this.profiles.addAll(profileList);
	}

	// Stores the profile chosen in the list and closes the dialog
	void selectProfile() {
		// With no row selected, getSelectedIndex gives -1 and Vector.get throws.
		selectedProfile = (String) profiles.get(profileList.getSelectedIndex());
		setVisible(false);
	}
}
