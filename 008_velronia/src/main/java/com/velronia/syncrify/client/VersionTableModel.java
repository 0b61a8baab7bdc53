/*
 * Table of a file's versions with three columns: version, last modified date and size, widths 45,
 * 160 and 120. Rows are appended in that order, and the dialog reads column 0 to learn the
 * selected version.
 */
package com.velronia.syncrify.client;

import java.util.ArrayList;

import com.velronia.ui.table.SortableTable;

final class VersionTableModel extends SortableTable {
	
	VersionTableModel(VersionDialog dialog) {
		super(new ArrayList(3));
		// Build table column headers
		tableModel.addColumn(VersionDialog.versionHeader);
		tableModel.addColumn(VersionDialog.lastModifiedHeader);
		tableModel.addColumn(VersionDialog.fileSizeHeader);
		setColumnWidths(new int[] { 45, 160, 120}, false);
		installHeaderListener();
	}

	public void addVersionRow(String number, String lastModifiedDate, String size) {
		Object[] args = new Object[] { number, lastModifiedDate, size};
		tableModel.addRow(args);		
	}
}
