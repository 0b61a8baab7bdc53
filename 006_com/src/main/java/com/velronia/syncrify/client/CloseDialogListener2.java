/*
 * On an action, calls preventNewTransfer(false) on the restore dialog and then hides it without
 * disposing it.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseDialogListener2 implements ActionListener {
	private RestoreDialog parent;
	/**
	 * @param parent
	 */
	CloseDialogListener2(RestoreDialog parent) {
		this.parent = parent;
	}
	public final void actionPerformed(ActionEvent e) {
		parent.preventNewTransfer(false);
		parent.setVisible(false);
	}
}
