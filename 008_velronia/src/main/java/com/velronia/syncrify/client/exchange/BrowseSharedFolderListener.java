/*
 * Forwards the browse button's click to the dialog's browseSharedFolder, which fills the shared
 * folder path field.
 */
package com.velronia.syncrify.client.exchange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BrowseSharedFolderListener implements ActionListener {

	private ExchangeSettingsDialog dialog;
	public BrowseSharedFolderListener( ExchangeSettingsDialog d) {
		dialog = d;
	}

	public final void actionPerformed( ActionEvent ae) {
		dialog.browseSharedFolder();
	}

}
