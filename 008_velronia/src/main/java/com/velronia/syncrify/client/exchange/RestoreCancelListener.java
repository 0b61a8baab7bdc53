/*
 * Clears confirmed and hides the restore dialog, so the VersionChoice it returns is unconfirmed
 * and no file filter is installed.
 */
package com.velronia.syncrify.client.exchange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RestoreCancelListener implements ActionListener{

	private ExchangeRestoreDialog dialog;
	public RestoreCancelListener( ExchangeRestoreDialog d) {
		dialog = d;
	}

	public final void actionPerformed( ActionEvent ae) {
		dialog.confirmed = false;
		dialog.setVisible( false);
	}

}
