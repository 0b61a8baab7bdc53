/*
 * Read-only JTable whose rows live in a Vector-backed DefaultTableModel built from a list of
 * column names. Once installHeaderListener has run, a header double click calls sortByColumn. That
 * method reorders the row Vector using ColumnComparator and compareValues, marks the sorted header
 * with an arrow, and redraws. Cells are drawn by one lazily created striped renderer.
 */
package com.velronia.ui.table;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import com.velronia.ui.renderer.StripedTableCellRenderer;
import com.velronia.logging.Logger2;

public class SortableTable extends JTable {

	private Color stripeColor = new Color ( 221, 221, 255);
	private Color highlightColor = new Color ( 170, 170, 225);
	
	private boolean useCustomRenderer = false;
	private StripedTableCellRenderer cellRenderer = null;
	
	/**
	 * rowData is the row Vector the model is built on, and sortByColumn reorders it in place.
	 */
	private Vector rowData, columnNames;

	
	protected DefaultTableModel tableModel;
	
	private boolean renderStriped = true;

	protected SortableTable ( ){
		this ( null );
	}
	
	protected SortableTable( ArrayList columns ) {
		super();
		initModel( columns );
	}
	
	/**
	 * Compares two values as strings; null values sort last.
	 */ 
	protected final int compareValues ( Object v1, Object v2 ) {
		int result = 0;
		// Nulls sort after any non-null value: compareValues(null, "a") is 1. Non-String values
		// are logged and treated as equal.
		if ( v1 == null && v2 == null ) result = 0;
		else if ( v1 == null ) result = 1;
		else if ( v2 == null ) result = -1;
		else {
			try {
				String s1 = (String)v1;
				String s2 = (String)v2;
				result = s1.compareTo( s2 );
			}
			catch ( ClassCastException ce ) {
				result = 0;
				Logger2.log( Logger2.ERROR, this, "The objects being compared are not string");
			}
		}
		
		return result;
	}

	@Override
	public boolean isCellEditable ( int row, int column ) {
		return false;
	}

	
	/**
	 * Resets column width   
	 */ 
	protected final void setColumnWidths( int widths [], boolean common ) {
		// Stops at the shorter of the column count and the array, so widths {100, 50} on three
		// columns sets only the first two.
		for (int i=0; i < this.getColumnModel().getColumnCount()&&i < widths.length;i++) {
			TableColumn currentColumn = getColumnModel().getColumn(i);
			currentColumn.setPreferredWidth(widths[i]);
		}
		
	}
	
	@Override
	public void editingStopped( ChangeEvent e) {
		super.editingStopped( e );
	}
	
	@Override
	public TableCellRenderer getCellRenderer( final int row, final int column ) { 
		// renderStriped is never changed here, so every cell gets the same shared renderer.
		if ( renderStriped ) {
			if ( cellRenderer == null ) {
				cellRenderer = new StripedTableCellRenderer ( stripeColor, Color.WHITE, highlightColor );
			}
			return cellRenderer;
			
		}
		return super.getCellRenderer( row, column );
	}
	

	/**
	 * Installs a listener that sorts the table when a column header is double-clicked.
	 */
	protected final void installHeaderListener () {
		HeaderClickListener listener = new HeaderClickListener ( this );
		JTableHeader th = this.getTableHeader();
		th.addMouseListener( listener );
	}
	protected final void sortByColumn( int column ) {
		
		Object [] rowObjects = rowData.toArray();
		ColumnComparator comparator = new ColumnComparator ( this, column );
		// Arrays.sort on objects is stable, so rows with equal cells keep their earlier relative
		// order. The result is always ascending.
		java.util.Arrays.sort( rowObjects, comparator );
		
		
		rowData.clear();
		List list = Arrays.asList ( rowObjects );
		rowData.addAll( list );
		
		
		//Adjust the column header now
		int selectedColumn = column; //model index of the sorted column
		// Every header is rebuilt from the model's name, so the arrow moves off the previously
		// sorted column. Going through getModelIndex keeps the labels right after columns are
		// dragged.
		for ( int columnIndex = 0; columnIndex < this.getColumnCount(); columnIndex ++ ) {
			// Each view column is labeled from its own model index.
			String  value = tableModel.getColumnName( this.getColumnModel().getColumn(columnIndex).getModelIndex() );
			if ( this.getColumnModel().getColumn(columnIndex).getModelIndex() == selectedColumn ) {
				value = value + " " + "\u2193"; 
				this.getColumnModel().getColumn(columnIndex).setHeaderValue ( value );
			} else {
				this.getColumnModel().getColumn(columnIndex).setHeaderValue ( value );
			}
		}
		
		// Makes the table and header redraw with the new row order and labels.
		this.updateUI();
		
	}

	/**
	 * Creates a table model with all the columns 
	 */ 
	private final void initModel (  ArrayList columnList ) {
		rowData = new Vector();
		columnNames = new Vector();
		Set columnsInLowerCase = new HashSet ( 11 );
		tableModel = new DefaultTableModel( rowData, columnNames ) ;
		
		this.setModel( tableModel );
		// A null list leaves an empty model with no columns. Otherwise each entry must be a String
		// column name, added in list order.
		if ( columnList == null ) return; 
		for ( int index = 0; index < columnList.size(); index ++ ) {
			String currentAddress = ((String)columnList.get( index )) ; 
			tableModel.addColumn ( currentAddress );
		}
 	}
	
}
