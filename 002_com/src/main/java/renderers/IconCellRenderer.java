package renderers;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * Shows each entry of a list with the same icon before its text.
 */
public final class IconCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	private final Icon icon;

	public IconCellRenderer(Icon icon) {
		this.icon = icon;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setIcon(icon);
		return this;
	}
}
