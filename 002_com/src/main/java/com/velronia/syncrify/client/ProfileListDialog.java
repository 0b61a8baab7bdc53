/*
 * Offers a modal list of profile names and returns the one the user double-clicks. Callers fill
 * the list with addProfiles, which appends to the Vector the JList was built on, before calling
 * showAndGetSelection. That call blocks in setVisible(true) until a double-click hides the dialog.
 * Closing the window any other way returns null, or the name stored by an earlier double-click.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import renderers.IconCellRenderer;

@SuppressWarnings("serial")
public final class ProfileListDialog extends JDialog {

	private JPanel contentPanel = new JPanel();
	private JList<String> profileList;
	private Vector<String> profiles;
	private String selectedProfile;

	public ProfileListDialog(final JDialog papa) {
		super(papa, true);

		this.getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(200, 250));
		contentPanel.setLayout(new BorderLayout());
		this.setTitle(Messages.getInstance().getString("LBL_AVAILABLE_PROFILES"));
		
		this.pack();
		this.setLocationRelativeTo(papa);
		
		final ProfileListDialog dialog = ProfileListDialog.this;
		dialog.profiles = new Vector<String>();
		dialog.profileList = new JList<String>(dialog.profiles);
		JScrollPane scrollPane = new JScrollPane(dialog.profileList);
		dialog.contentPanel.add(scrollPane);
		
		dialog.profileList.addMouseListener(new MouseAdapter() {
			public final void mouseClicked(MouseEvent me) {
				// A single click only highlights a row; a double-click takes the highlighted index
				// and ends the dialog.
				if (me.getClickCount() == 2) {
					dialog.selectedProfile = dialog.profiles.get(dialog.profileList.getSelectedIndex());
					dialog.setVisible(false);
				}
			}
		});

		
		// If the icon resource or the renderer cannot be set up, the list keeps its default
		// plain-text rendering.
		try {
			ImageIcon listIcon = new ImageIcon(getClass().getClassLoader().getResource("images/profile.gif"));
			IconCellRenderer iconCellRenderer = new IconCellRenderer(listIcon);
			profileList.setCellRenderer(iconCellRenderer);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Shows the popup and allows user to interact with it. Once the user
	 * interaction is complete, it returns the selection, or null (if nothing is
	 * selected)
	 * 
	 * @return Selection
	 */
	public final String showAndGetSelection() {
		setVisible(true);
		return selectedProfile;
	}
	
	
	public final void addProfiles(Collection<String> profiles) {
		this.profiles.addAll(profiles);
	
	}
}
