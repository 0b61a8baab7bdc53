package com.velronia.syncrify.client;

import java.util.ArrayList;

import com.velronia.ui.table.SortableTable;

/**
 * This class is an extension of SortableTable. It creates three columns, and provides a method using which
 * rows can be added.
 */
final class ThreeColumnTableModel extends SortableTable {
	
	ThreeColumnTableModel( RestoreRunner parent) {
		super(new ArrayList(3));

		this.tableModel.addColumn( RestoreRunner.COUNT_COLUMN_TITLE );
		this.tableModel.addColumn( RestoreRunner.DATA1_COLUMN_TITLE ); 
		this.tableModel.addColumn( RestoreRunner.DATA2_COLUMN_TITLE );
		
        // Widths follow the column order: count, data1, data2.
        this.setColumnWidths( new int[] {45, 160, 120 }, false );		
        installHeaderListener();
	}

	/** 
	 * This method adds the specified data to a new row in the table */
	public final void addRow( String count, String data1, String data2) {
		// The row must hold exactly the three columns added in the constructor, in the same order.
		Object[] row = new Object[3];
		row[0] = count; 
		row[1] = data1;
		row[2] = data2;
		this.tableModel.addRow( row );
	}
}
