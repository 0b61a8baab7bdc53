/*
 * Records 2 in the question dialog's result and hides it, so the blocked showDialog call returns
 * 2.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogYesListener implements ActionListener {
	private QuestionDialog parent;

	/**
	 * @param parent
	 */
	DialogYesListener(QuestionDialog parent) {
		this.parent = parent;
	}

	public final void actionPerformed(ActionEvent e) {
		parent.result = 2;
		parent.setVisible(false);
	}
}
