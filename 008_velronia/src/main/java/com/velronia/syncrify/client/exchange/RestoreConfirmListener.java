/*
 * Sets confirmed and hides the restore dialog; showRestore then collects the checked files into a
 * PstFileFilter on the plugin.
 */
package com.velronia.syncrify.client.exchange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RestoreConfirmListener implements ActionListener{

	private ExchangeRestoreDialog dialog;
	public RestoreConfirmListener( ExchangeRestoreDialog d) {
		dialog = d;
	}

	public final void actionPerformed(ActionEvent actionevent) {
		ExchangeRestoreDialog dialog1 = dialog;
		dialog.confirmed = true;
		dialog.setVisible( false);
	}
}
