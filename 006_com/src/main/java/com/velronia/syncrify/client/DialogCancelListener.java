/*
 * Records 0 in the question dialog's result and hides it, letting the blocked showDialog call
 * return 0.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogCancelListener implements ActionListener {
	private QuestionDialog parent;

	/**
	 * @param parent
	 */
	DialogCancelListener(QuestionDialog parent) {
		this.parent = parent;
	}
	public final void actionPerformed(ActionEvent e) {
		parent.result = 0;
		parent.setVisible(false);
	}

}
