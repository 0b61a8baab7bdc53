package components;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * A list of check boxes: each row shows its check box, and a click on a row ticks or clears it.
 * The list shows the vector it is given, so check boxes added to it later show too.
 */
public class CheckBoxList<E extends JCheckBox> extends JList<E> {

	private static final long serialVersionUID = 1L;

	public CheckBoxList(Vector<E> boxes) {
		super(boxes);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellRenderer(new ListCellRenderer<E>() {
			public Component getListCellRendererComponent(JList<? extends E> list, E box, int index,
					boolean isSelected, boolean cellHasFocus) {
				box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
				box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
				box.setEnabled(list.isEnabled());
				box.setFont(list.getFont());
				return box;
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
					E box = getModel().getElementAt(index);
					box.setSelected(!box.isSelected());
					repaint();
				}
			}
		});
	}
}
