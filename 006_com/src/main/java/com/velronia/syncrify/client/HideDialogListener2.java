/*
 * Hides the transfer report dialog on any action without disposing it, so it can be shown again
 * later.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideDialogListener2 implements ActionListener {
	private TransferReportDialog parent;
	/**
	 * @param parent
	 */
	HideDialogListener2(TransferReportDialog parent) {
		this.parent = parent;
	}

	public final void actionPerformed(ActionEvent e) {
		parent.setVisible(false);
	}
}
