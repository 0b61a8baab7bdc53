package com.velronia.ui.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Paints table rows in alternating colours (odd rows with the stripe colour) and selected rows
 * with the highlight colour. One instance serves every cell of a table.
 */
public class StripedTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final Color stripeColor;
	private final Color normalColor;
	private final Color highlightColor;

	public StripedTableCellRenderer(Color stripeColor, Color normalColor, Color highlightColor) {
		this.stripeColor = stripeColor;
		this.normalColor = normalColor;
		this.highlightColor = highlightColor;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (isSelected) {
			setBackground(highlightColor);
		} else {
			setBackground(row % 2 == 1 ? stripeColor : normalColor);
		}
		return this;
	}
}
