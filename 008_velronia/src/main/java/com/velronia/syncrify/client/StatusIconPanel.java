package com.velronia.syncrify.client;

import java.awt.Graphics;
import java.awt.Image;

/**
 * 
 * The JPanel of the pop-up status window
 * 
 */
final class StatusIconPanel extends javax.swing.JPanel {
	Image image;

	/**
	 * Create an instance of <tt>StatusIconPanel</tt>
	 * 
	 * @param popup
	 *            The parent {@link DocStatusPopup}
	 */
	StatusIconPanel(DocStatusPopup popup) {
		// The popup argument is not kept.
		super();
	}

	/**
	 * Draw the icon in the panel
	 */
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			// Drawn at 7,7 in the top-left corner, above the first label row at y 30.
			g.drawImage(image, 7, 7, null);
		}
	}
}
