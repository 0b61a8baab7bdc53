/*
 * Closes the settings dialog without setting confirmed, so showExchangeSettings returns false and
 * saves nothing.
 */
package com.velronia.syncrify.client.exchange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelSettingsListener implements ActionListener {

	private ExchangeSettingsDialog dialog;

	public CancelSettingsListener( ExchangeSettingsDialog d) {
		dialog = d;
	}

	public final void actionPerformed(ActionEvent actionevent) {
		dialog.setVisible( false);
	}
}
