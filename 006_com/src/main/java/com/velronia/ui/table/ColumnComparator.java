/*
 * Orders table rows by one model column, for SortableTable.sortByColumn.
 */
package com.velronia.ui.table;

import java.util.Comparator;
import java.util.Vector;

final class ColumnComparator implements Comparator {
	
	private SortableTable table;
	private final int columnIndex; 
	
	ColumnComparator ( SortableTable table, int columnIndex ){
		this.table = table;
		this.columnIndex = columnIndex;
	}
	
	public final int compare( Object arg1, Object arg2 ) {
		int result = 0;
		// A Vector arg1 means both arguments are rows, and their cells at columnIndex go to
		// compareValues. Two Strings compare in natural order; any other pair counts as equal.
		if ( arg1 instanceof Vector ) {
			Object column1 = ((Vector)arg1).get( columnIndex );
			Object column2 = ((Vector)arg2).get( columnIndex );
			result = table.compareValues ( column1, column2 );
		
		} else if ( arg1 instanceof String && arg2 instanceof String ) {
			String value1 = (String)arg1;
			String value2 = (String)arg2;
			result = value1.compareTo( value2 );
		}
		return result;
	}
}
