/*
 * Forwards the popup menu's toggle item to the restore dialog, which flips every check box and
 * repaints the list.
 */
package com.velronia.syncrify.client.exchange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleSelectionListener implements ActionListener{

	private ExchangeRestoreDialog dialog;

	public ToggleSelectionListener( ExchangeRestoreDialog d) {
		dialog = d;
	}

	public final void actionPerformed(ActionEvent e) {
		dialog.toggleSelection();
	}

}
