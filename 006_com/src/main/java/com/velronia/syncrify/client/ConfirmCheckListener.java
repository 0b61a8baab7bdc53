/*
 * Keeps the question dialog's Yes button enabled exactly while the confirmation check box is
 * selected, so Yes needs an explicit tick.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmCheckListener implements ActionListener {
	private QuestionDialog parent;

	/**
	 * @param parent
	 */
	ConfirmCheckListener(QuestionDialog parent) {
		this.parent = parent;
	}

	public final void actionPerformed(ActionEvent e) {
		parent.yesButton.setEnabled(parent.confirmCheckBox.isSelected());
	}
}
