/*
 * Modal dialog that lists restore entries in a RestoreFileTable so the user can change where each
 * one will be restored. showEntries fills the table, marking each entry as file or folder, then
 * blocks in setVisible until the dialog is hidden. If confirmed was set, it copies the edited
 * table paths back into the entries by row index. access$300 starts a PathChooserTask on a new
 * thread with the wait cursor on, access$000 applies a chosen folder to the selected row and
 * clears the cursor, and access$100 and access$200 set and clear confirmed.
 */
package com.velronia.syncrify.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.Logger2;

public final class RestoreDialog extends JDialog {
	private JPanel contentPanel = new JPanel();
	RestoreFileTable fileTable;
	private JButton okButton;
	/**
	 * Set by access$100 and cleared by access$200; showEntries returns this value.
	 */
	boolean confirmed = false;
	/**
	 * Extra width on non-Windows systems: 40 there and 0 on Windows. The content panel adds three
	 * times this value, so the width 450 becomes 570 pixels.
	 */
	private static final int offset = ZipArchiver.isWindows() ? 0 : 40; 

	/**
	 * The list last passed to showEntries; table row indexes, including the selected row in
	 * access$000, are used as indexes into it.
	 */
	List entries;

	public RestoreDialog(JFrame dialog) {
		// Modal, so setVisible(true) in showEntries does not return until the dialog is hidden.
		super(dialog, true);
		this.getContentPane().add(contentPanel);
		contentPanel.setPreferredSize(new Dimension(450 + offset * 3, 200));

		contentPanel.setLayout(new BorderLayout());

		this.setTitle(MessageBundle.getInstance().getString("TTL_RESTORE_PATH"));
		// Packing here sizes the dialog from the content panel's fixed preferred size, which
		// adding components later does not change; setLocationRelativeTo then centres it at that
		// size.
		this.pack();
		this.setLocationRelativeTo(dialog);

		// Create components of the dialog
		JPanel captionPanel = new JPanel();
		JLabel caption = new JLabel(MessageBundle.getInstance().getString("LBL_RESTORE_PROFILE"));
		JButton cancelButton = new JButton(MessageBundle.getInstance().getString("BTN_CANCEL"));

		captionPanel.add(caption);

		fileTable = new RestoreFileTable();
		okButton = new JButton(MessageBundle.getInstance().getString("BTN_OK"));
		okButton.addActionListener(new ButtonActionListener(this));
		cancelButton.addActionListener(new CloseDialogListener2(this));

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		this.setButtonIcon(okButton, "images/updates.gif");
		this.setButtonIcon(cancelButton, "images/cross.gif");

		okButton.setPreferredSize(new Dimension(100, 30));
		cancelButton.setPreferredSize(new Dimension(100, 30));

		// Add components to the dialog
		JScrollPane jsp = new JScrollPane(fileTable);
		contentPanel.add(captionPanel, BorderLayout.NORTH);
		contentPanel.add(jsp, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		fileTable.addMouseListener(new SingleClickListener(this));
	}

	private void setButtonIcon(AbstractButton b, String resourceName) {
		try {
			// Any exception while loading or setting the icon is logged with level 30000, and the
			// button is left without an icon.
			ImageIcon ii = new ImageIcon(ClassLoader.getSystemResource(resourceName));
			b.setIcon(ii);
		} catch (Exception ex) {
			Logger2.log(30000, this, "Error loading " + resourceName + " file");
		}
		
	}

	/**
	 * Returns true only when the dialog was confirmed. The list must hold RestoreEntry objects,
	 * and each entry's type is overwritten with F or D as the table is filled.
	 */
	public final boolean showEntries(List entries) {
		this.entries = entries;

		for (int x = 0; x < entries.size(); x++) {
			String name = ((RestoreEntry) entries.get(x)).getName();
			String path = ((RestoreEntry) entries.get(x)).getPath();

			// Strip the drive letter on non-Windows systems
			if (ZipArchiver.isWindows() == false) {
				// Backslashes become slashes and a leading drive is removed; for example,
				// C:\data\a.txt becomes /data/a.txt.
				path = CommonUtils.replaceAll(path, "\\", "/");
				if (path.length() > 2 && path.charAt(1) == ':') {
					path = path.substring(2);
				}
			}

			// A blank name marks a file entry. Its name is taken from the last path element, and
			// the path is rebuilt as the absolute parent, a separator and the name; a path with no
			// parent, such as a.txt, shows an empty path.
			if (name.trim().length() == 0) {
				((RestoreEntry) entries.get(x)).setType("F");
				File f = new File(path);
				name = f.getName();
				if (f.getParentFile() != null) {
					path = f.getParentFile().getAbsolutePath() + CommonUtils.FILE_SEPARATOR + name;
				} else {
					path = "";
				}
			}else{
				((RestoreEntry) entries.get(x)).setType("D");
				// A folder whose name equals its path, ignoring case, is shown with an empty path.
				if(name.equalsIgnoreCase(path)) path = "";
			}
			// The icon flag comes from the entry's stored name: a non-empty name gets the folder
			// icon, an empty one the file icon.
			fileTable.addRow((((RestoreEntry) entries.get(x)).getName().length() > 0), name, path);
		}

		this.setVisible(true);

		// Paths are copied back by index, which relies on table row x still holding entry x as it
		// was added.
		if (confirmed) {
			for (int x = 0; x < entries.size(); x++) {
				((RestoreEntry) entries.get(x)).setPath(fileTable.getPath(x));
			}
		}

		return confirmed;
	}

	/**
	 * Lets the user pick a new restore location for the selected row.
	 */
	static void access$000(RestoreDialog dialog) {
		File folder;
		// A null result from the chooser leaves the row unchanged, but the wait cursor below is
		// cleared either way.
		if ((folder = CommonUtils.chooseFile(dialog, null, null, true, 2)) != null) {
			if (((RestoreEntry) dialog.entries.get(dialog.fileTable.getSelectedRow())).getType().equals("F")) {
				File target = new File(folder, dialog.fileTable.getName(dialog.fileTable.getSelectedRow()));
				dialog.fileTable.setPath(dialog.fileTable.getSelectedRow(), target.getAbsolutePath());
			} else {
				dialog.fileTable.setPath(dialog.fileTable.getSelectedRow(), folder.getAbsolutePath());
			}
		}
		CommonUtils.setWaitCursor(dialog, false);
	}

	/**
	 * Confirms the dialog, warning once if a row has no restore location.
	 */
	static void access$100(RestoreDialog dialog) {
		for (int x = 0; x < dialog.fileTable.getRowCount(); x++) {
			if (dialog.fileTable.getPath(x).trim().length() == 0) {
				CommonUtils.showMessage(dialog, MessageBundle.getInstance().getString("LBL_RESTORE_PROFILE"));
				break;
			}
		}
		// Setting confirmed before hiding matters, because hiding releases the blocked
		// showEntries, which reads the flag next.
		dialog.confirmed = true;
		dialog.setVisible(false);
	}

	static void access$200(RestoreDialog dialog, boolean b) {
		// Only clears confirmed; it does not hide the dialog.
		dialog.confirmed = false;
	}

	/**
	 * Opens the location chooser in the background when the path column is clicked.
	 */
	static void access$300(RestoreDialog dialog) {
		// Column 2 is the path column that RestoreFileTable sets up. The wait cursor is set before
		// the thread starts, so it is already showing when the chooser runs.
		if (dialog.fileTable.getSelectedColumn() == 2) {
			PathChooserTask task = new PathChooserTask(dialog);
			CommonUtils.setWaitCursor(dialog, true);
			new Thread(task).start();
		}
	}

}
