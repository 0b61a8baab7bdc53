/*
 * Forwards every action event from the component it is registered on to the restore dialog's
 * doOpenPath method.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ButtonActionListener implements ActionListener {
	private RestoreDialog parent;
	ButtonActionListener(RestoreDialog parent) {
		this.parent = parent;
	}
	public final void actionPerformed(ActionEvent e) {
		parent.doOpenPath();
	}
}
