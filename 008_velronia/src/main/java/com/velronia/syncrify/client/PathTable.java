/*
 * Three-column table for the restore dialog: a file or folder icon, the entry's name, and its
 * editable restore path, which getPath reads back by row.
 */
package com.velronia.syncrify.client;

import java.util.ArrayList;

import javax.swing.ImageIcon;

import com.velronia.ui.table.SortableTable;

/**
 * 
 * Table for restore path paths
 * 
 */
public final class PathTable extends SortableTable {
	/**
	 * Header texts are looked up once, when the class loads.
	 */
	private static final String nameHeader = Messages.getInstance().getString("LBL_FILE_FOLDER_NAME");
	private static final String pathHeader = Messages.getInstance().getString("LBL_PATH");

	private ImageIcon fileIcon;
	private ImageIcon folderIcon;

	PathTable() {
		super(new ArrayList(3));

		tableModel.addColumn("");
		tableModel.addColumn(nameHeader);
		tableModel.addColumn(pathHeader);

		// Widths in pixels for the icon, name and path columns, in that order.
		setColumnWidths(new int[] { 25, 100, 300 }, false);
		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(false);

		// Load the row icons
		fileIcon = new ImageIcon(getClass().getClassLoader().getResource("images/" + "file_16.gif"));
		folderIcon = new ImageIcon(getClass().getClassLoader().getResource("images/" + "folder_closed_16.gif"));

		// Row height
		setRowHeight(20);
	}

	public final void addPathRow(boolean displayFolderIcon, String rootPath, String path) {
		ImageIcon icon = displayFolderIcon ? folderIcon : fileIcon;
		Object[] row = { icon, rootPath, path };
		tableModel.addRow(row);
	}

	/**
	 * Reads column 2 of the given view row; RestorePathDialog and OkActionListener rely on it
	 * holding a String.
	 */
	public final String getPath(int rowIndex) {
		return (String) getValueAt(rowIndex, 2);
	}
}
