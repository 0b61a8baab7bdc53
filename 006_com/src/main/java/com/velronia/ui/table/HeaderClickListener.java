/*
 * Mouse listener on a SortableTable header that turns a double click into a sort by the clicked
 * column.
 */
package com.velronia.ui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

final class HeaderClickListener extends MouseAdapter {
	private SortableTable table;

	HeaderClickListener(SortableTable table){
		this.table = table;
	}

	/**
	 * Sorts the table by the column whose header has been double-clicked. 
	 */
	@Override
	public final void mouseClicked ( MouseEvent me ) {
		TableColumnModel columnModel = table.getColumnModel();
		int viewColumn = columnModel.getColumnIndexAtX(me.getX());
		int column = table.convertColumnIndexToModel(viewColumn);
		// A click beyond the last column gives view index -1, which stays -1 as a model index and
		// is ignored.
		if(me.getClickCount() == 2 && column != -1) {
			me.getModifiers();
			table.sortByColumn( column );
		}
	}
}
