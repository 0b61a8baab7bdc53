/*
 * Records 1 in the question dialog's result and hides it, so the blocked showDialog call returns
 * 1.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogNoListener implements ActionListener {
	private QuestionDialog parent;

	/**
	 * @param parent
	 */
	DialogNoListener(QuestionDialog parent) {
		this.parent = parent;
	}
	
	public final void actionPerformed(ActionEvent e) {
		parent.result = 1;
		parent.setVisible(false);
	}
}
