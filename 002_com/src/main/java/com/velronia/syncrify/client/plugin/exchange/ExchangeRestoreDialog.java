/*
 * Shows a modal dialog listing the .pst files in the plugin's shared folder, plus any the server
 * reports under the plugin's sub path, each as a pre-checked box, so the user can pick which ones
 * to restore. showRestoreDialog builds the panels, fills the list through loadFileList and then
 * blocks on setVisible(true). The Restore and Cancel buttons set confirmed and hide the dialog,
 * which lets that call return. On confirmation, restoreSelectedFiles hands the checked names to
 * the plugin as a RestoreFilter rooted at the shared folder, and the returned RestoreResult
 * records whether Restore was pressed.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.FileStatus;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.RestoreResult;

import app.util.ExtensionFileFilter;
import com.velronia.logging.Logger2;
import components.CheckBoxList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

public final class ExchangeRestoreDialog extends JDialog {

	private javax.swing.border.Border border = new javax.swing.border.CompoundBorder(
			new javax.swing.border.SoftBevelBorder(javax.swing.border.SoftBevelBorder.LOWERED), new javax.swing.border.EmptyBorder(5, 5, 5, 5));
	private javax.swing.border.EmptyBorder innerBorder = new javax.swing.border.EmptyBorder(5, 5, 5, 5);
	private final JPanel 				contentPanel						= new JPanel();
	/**
	 * One check box per file name, in display order; fileList is constructed over this vector, and
	 * restoreSelectedFiles and toggleSelection read the boxes from it.
	 */
	private Vector<JCheckBox>			pstCheckBoxes						= new Vector<JCheckBox>();
	private JList<JCheckBox>			fileList							= new CheckBoxList<JCheckBox>(pstCheckBoxes);
	private JButton						restoreButton;
	/**
	 * Written by the button handlers just before the dialog hides and read after setVisible(true)
	 * returns; it starts false, so closing the window any other way counts as a cancel.
	 */
	protected boolean					confirmed							= false;
	private ClientProfile				profile;
	private ExchangePlugin				exchangePlugin;

	public ExchangeRestoreDialog(JFrame frame) {
		// The true flag makes the dialog modal, which is what makes setVisible(true) in
		// showRestoreDialog wait for a button press.
		super(frame, true);
		getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(350, 300));
		contentPanel.setLayout(new BorderLayout());
		setTitle("MS Exchange" + " - " + Messages.getInstance().getString("BTN_RESTORE"));
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Adds a check box for the given file to the list. The box is always selected.
	 */
	private void addFileCheckBox(String fileName, boolean selected) {
		final JCheckBox checkBox = new JCheckBox(fileName);
		checkBox.setSelected(true);
		pstCheckBoxes.add(checkBox);
	}

	/**
	 * Any failure, such as a missing image resource, is caught and logged as a warning, leaving
	 * the button with text only.
	 */
	private void loadButtonIcon(AbstractButton item, String imagePath) {
		try {
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Throwable t) {
			Logger2.log(Logger2.WARN, this, "Error loading " + imagePath + " file");
		}
	}
	
	/**
	 * Passes the names of the selected files to the plugin as its restore filter.
	 */
	private void restoreSelectedFiles() {
		// A set, so repeated names collapse to one; it is still passed on, empty, when nothing is
		// checked.
		Set<String> filter = new HashSet<String>();

		for (int i = 0; i < pstCheckBoxes.size(); i++) {
			if (pstCheckBoxes.get(i).isSelected()) {
				filter.add(pstCheckBoxes.get(i).getText());
			}
		}
		
		// The filter pairs the shared folder with the chosen names, so restored files are matched
		// against that folder.
		RestoreFilter restorefilter = new RestoreFilter(new File(exchangePlugin.getExchangeSettings().getSharedFolderPath()), filter);
		exchangePlugin.setRestoreFilter(restorefilter);
	}


	public final RestoreResult showRestoreDialog(ClientProfile profile, RestorePlugin restorePlugin) {
		this.profile = profile;
		
		// The given plugin is expected to be the Exchange plugin
		this.exchangePlugin = (ExchangePlugin)restorePlugin;

		// Gives the anonymous listeners below a direct handle on this dialog's fields.
		ExchangeRestoreDialog me = this;
		JPanel ctrlPanel = new JPanel();
		JPanel bottomPanel = new JPanel();

		// Set the bottom panel that will host the restore and cancel button
		bottomPanel.setSize(25, 70);
		bottomPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		me.restoreButton = new JButton(Messages.getInstance().getString("BTN_RESTORE"));
		JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));
		me.restoreButton.setPreferredSize(new Dimension(120, 30));
		cancelButton.setPreferredSize(new Dimension(120, 30));
		loadButtonIcon(me.restoreButton, "images/restore.gif");
		loadButtonIcon(cancelButton, "images/cross.gif");
		bottomPanel.add(me.restoreButton);
		bottomPanel.add(cancelButton);
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				me.confirmed = false;
				setVisible(false);
			}
		});
		me.restoreButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				me.confirmed = true;
				setVisible(false);
			}
		});

		// Set the main control panel that will host the file list
		ctrlPanel.setSize(350, 300);
		ctrlPanel.setLayout(new BorderLayout());
		ctrlPanel.add(new JScrollPane(me.fileList), BorderLayout.CENTER);
		
		me.contentPanel.add(ctrlPanel, BorderLayout.CENTER);
		me.contentPanel.add(bottomPanel, BorderLayout.SOUTH);

		final JPopupMenu jp = new JPopupMenu();
		JMenuItem toggleSelectionMenuItem;
		toggleSelectionMenuItem = new JMenuItem(Messages.getInstance().getString("MENU_TOGGLE_SELECTION"));
		toggleSelectionMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				toggleSelection();
			}
		});
		jp.add(toggleSelectionMenuItem);
		// The popup opens on right-click over the list and offers to invert every check box.
		me.fileList.setComponentPopupMenu(jp);

		// The list must be filled before setVisible(true), because the modal call does not return
		// until the dialog is closed.
		loadFileList();
		setVisible(true);

		RestoreResult rr = new RestoreResult();
		
		// Example: the user unchecks b.pst and presses Restore, so the filter receives only the
		// still-checked names and the result reports OK pressed.
		if (confirmed) {
			rr.setOkPressed(true);
			restoreSelectedFiles();
		} else {
			rr.setOkPressed(false);
		}
		
		return rr;
	}

	private void loadFileList() {

		// Step 1: Build a list of local files
		File localFolder = new File(exchangePlugin.getExchangeSettings().getSharedFolderPath());
		ExtensionFileFilter fileFilter = new ExtensionFileFilter();
		fileFilter.setExtension(".pst");
		// listFiles returns null when the folder is missing or is not a directory; the null check
		// below then leaves only server entries.
		File[] files = localFolder.listFiles(fileFilter);

		// Local names are remembered so a server file with the same name is not listed twice.
		// Example: local a.pst, server a.pst and b.pst gives boxes a.pst and b.pst.
		Set<String> localFilesByName = new HashSet<String>();
		
		if (files != null) {
			for (final File oneFile : files) {
				localFilesByName.add(oneFile.getName());
				addFileCheckBox(oneFile.getName(), true);
			}
		}
		
		// Step 2: Get the files from the server
		ServerClient sc = new ServerClient();
		try {
			// The request carries the profile's credentials and key plus the plugin's sub path. An
			// IOException is only logged, so the dialog still opens with the local files alone.
			String fileList = sc.requestFileList(profile.getServerUrlForHost(-1), profile.getProfileName(), profile.getUserEmail(), profile.getWorkingPassword(), profile.getEncryptionKey(), exchangePlugin.getSubPath(), false, false);
			List<FileStatus> fsList = sc.parseFileInfoList(fileList);

			for (FileStatus oneFileFromServer : fsList) {
				if (!localFilesByName.contains(oneFileFromServer.getFileName())) {
					addFileCheckBox(oneFileFromServer.getFileName(), true);
				} 
			}
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, "Unable to fetch file lists from the server. " + e.getMessage());
		}

		// Comparing lower-cased names sorts case-insensitively, so "alpha.pst" comes before
		// "Zeta.pst" even though plain compareTo puts uppercase first.
		Collections.sort(pstCheckBoxes, new Comparator<JCheckBox>() {
			@Override public int compare(JCheckBox o1, JCheckBox o2) { 
				return o1.getText().toLowerCase().compareTo(o2.getText().toLowerCase()); }
		});
	}


	/**
	 * Inverts each box independently, so checked ones become unchecked and the reverse. updateUI
	 * makes the list repaint with the new states.
	 */
	protected final void toggleSelection() {
		for (int i = 0; i < pstCheckBoxes.size(); i++) {
			pstCheckBoxes.get(i).setSelected(!pstCheckBoxes.get(i).isSelected());
		}

		fileList.updateUI();
	}
}
