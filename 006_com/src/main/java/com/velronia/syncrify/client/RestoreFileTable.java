/*
 * Three-column sortable table of restore rows: an icon, the file or folder name, and the target
 * path. addRow appends a row with an icon chosen by the folder flag. getName, getPath and setPath
 * read and write columns 1 and 2 by row index, which RestoreDialog uses to let the user edit paths
 * and to copy them back into its entries.
 */
package com.velronia.syncrify.client;

import java.util.ArrayList;

import javax.swing.ImageIcon;

import com.velronia.ui.table.SortableTable;

public final class RestoreFileTable extends SortableTable {
	private ImageIcon fileIcon, folderIcon;
	/**
	 * Header texts are read once, when the class loads.
	 */
	private static final String fileNameHeader = Messages.getInstance().getString("LBL_FILE_FOLDER_NAME");
	private static final String pathHeader = Messages.getInstance().getString("LBL_PATH");
	
	
	RestoreFileTable() {
		super(new ArrayList(3));

		tableModel.addColumn("");
		tableModel.addColumn(fileNameHeader);
		tableModel.addColumn(pathHeader);

		// Widths in column order: 25 for the icon, 100 for the name and 300 for the path.
		setColumnWidths(new int[] { 25, 100, 300 }, false);

		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(false);

		fileIcon = new ImageIcon(ClassLoader.getSystemResource("images/file_16.gif"));
		folderIcon = new ImageIcon(ClassLoader.getSystemResource("images/folder_closed_16.gif"));
		
		// Increase the height of the row
		this.setRowHeight(20);
	}

	/**
	 * @param isFolder whether the row shows a folder
	 * @param fileName name of the file or folder
	 * @param parentFolder location to restore to
	 */
	public final void addRow(boolean isFolder, String fileName, String parentFolder) {
		// The icons are loaded once in the constructor and shared by all rows.
		ImageIcon ii = isFolder ? folderIcon : fileIcon;
		Object[] objs = { ii, fileName, parentFolder };
		tableModel.addRow(objs);
	}

	public final String getName(int i) {
		return (String) this.getValueAt(i, 1);
	}

	public final String getPath(int i) {
		return (String) this.getValueAt(i, 2);
	}

	public final void setPath(int i, String path) {
		this.setValueAt(path, i, 2);
	}

}
