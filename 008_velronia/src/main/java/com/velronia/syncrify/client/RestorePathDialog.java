/*
 * Modal dialog listing restore entries, each with a name and an editable target path.
 * editRestorePaths fills the table, blocks in setVisible until OkActionListener or
 * CancelActionListener sets confirmed and hides the dialog, then copies each row's path into the
 * matching entry's name. The listeners and BrowseTask use pathTable, rows and confirmed through
 * package access.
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

import com.velronia.archive.GlobalUtils;
import com.velronia.archive.OsDetector;
import com.velronia.logging.ActivityLog;

/**
 * Dialog to get path for restoring files
 * 
 */
public final class RestorePathDialog extends JDialog {
	/**
	 * Contains the main content panel
	 */
	private JPanel contentPanel = new JPanel();

	PathTable pathTable;

	private JButton okButton;

	// Whether the user clicked OK or Cancel
	boolean confirmed = false;

	// Set the width offset only for non-Windows OS
	private static final int widthOffset = OsDetector.isWindows() ? 0 : 40;

	/**
	 * The entries being edited; row i of pathTable stands for entry i, and BrowseTask reads the
	 * selected entry from here.
	 */
	List rows;

	public RestorePathDialog(JFrame frame) {
		super(frame, true);
		getContentPane().add(contentPanel);

		// The content width grows by 120 px off Windows, e.g. 450 becomes 570.
		contentPanel.setPreferredSize(new Dimension(450 + widthOffset * 3, 200));
		contentPanel.setLayout(new BorderLayout());

		setTitle(Messages.getInstance().getString("TTL_RESTORE_PATH"));
		// pack runs before the components are added, so the size comes from the preferred size of
		// the empty panel.
		pack();

		setLocationRelativeTo(frame);

		addComponentsToPane();
	}

	/**
	 * Add components to the pane
	 */
	private void addComponentsToPane() {
		JPanel descPanel = new JPanel();
		JLabel descLabel = new JLabel(Messages.getInstance().getString("LBL_RESTORE_PROFILE"));

		JButton cancelButton = new JButton(Messages.getInstance().getString("BTN_CANCEL"));

		descPanel.add(descLabel);

		pathTable = new PathTable();

		okButton = new JButton(Messages.getInstance().getString("BTN_OK"));
		okButton.addActionListener(new OkActionListener(this));
		cancelButton.addActionListener(new CancelActionListener(this));

		JPanel btnPanel;
		(btnPanel = new JPanel()).add(okButton);
		btnPanel.add(cancelButton);

		setButtonIcon(okButton, "images/updates.gif");
		setButtonIcon(cancelButton, "images/cross.gif");

		okButton.setPreferredSize(new Dimension(100, 30));
		cancelButton.setPreferredSize(new Dimension(100, 30));

		JScrollPane scrollPane = new JScrollPane(pathTable);

		contentPanel.add(descPanel, BorderLayout.NORTH);
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		contentPanel.add(btnPanel, BorderLayout.SOUTH);

		pathTable.addMouseListener(new TableClickListener(this));
	}

	private void setButtonIcon(AbstractButton button, String iconPath) {
		try {
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(iconPath)));
		} catch (Exception e) {
			ActivityLog.log(30000, this, "Error loading " + iconPath + " file");
		}
	}

	/**
	 * Shows the dialog to edit the restore paths of the given entries
	 * 
	 * @return true if the user confirmed the dialog
	 */
	public final boolean editRestorePaths(List rows) {

		this.rows = rows;
		for (int index = 0; index < rows.size(); index++) {
			String absPath = ((FileEntry) rows.get(index)).getPath();
			String path = ((FileEntry) rows.get(index)).getName();

			// If it is a drive letter, replace => 'c:\Windows' to '/Windows'
			if (!OsDetector.isWindows()) {
				path = GlobalUtils.replaceAll(path, "\\", "/");
				if (path.length() > 2 && path.charAt(1) == ':') {
					path = path.substring(2);
				}
			}

			String rootPath;
			// Blank-path entries are files, marked "F": the name column gets the last part and the
			// path column the absolute parent plus that part, e.g. "/data/report.txt" gives
			// "report.txt" and "/data/report.txt"; with no parent the path is blank.
			if (absPath.trim().length() == 0) {
				((FileEntry) rows.get(index)).setChecksum("F");

				File file = new File(path);
				rootPath = file.getName();

				if (file.getParentFile() != null) {
					path = file.getParentFile().getAbsolutePath() + GlobalUtils.FILE_SEPARATOR + rootPath;
				} else {
					path = "";
				}
			} else {
				((FileEntry) rows.get(index)).setChecksum("D");
				// Other entries are marked "D"; their path column starts blank when it equals the
				// entry's path, ignoring case.
				rootPath = absPath;

				if (absPath.equalsIgnoreCase(path)) {
					path = "";
				}
			}

			// Any entry whose path is non-empty gets the folder icon.
			pathTable.addPathRow(((FileEntry) rows.get(index)).getPath().length() > 0, rootPath, path);
		}

		// The dialog is modal, so this call returns only after OK or Cancel hides it.
		setVisible(true);
		if (confirmed) {
			// Rows are read by index, so each restore path goes back to the entry at the same
			// position.
			for (int i = 0; i < rows.size(); i++) {
				String restorePath = pathTable.getPath(i);
				((FileEntry) rows.get(i)).setName(restorePath);
			}
		}
		return confirmed;
	}
}
