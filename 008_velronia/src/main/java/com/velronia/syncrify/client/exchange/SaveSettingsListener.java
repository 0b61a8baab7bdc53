/*
 * Starts the OK action: it shows a wait cursor and disables both buttons so that a second save
 * cannot begin. It then runs SaveSettingsTask on a new thread, which re-enables the buttons and
 * closes the dialog if validation succeeds.
 */
package com.velronia.syncrify.client.exchange;

import com.velronia.archive.CommonUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveSettingsListener implements ActionListener{

	private ExchangeSettingsDialog dialog;

	public SaveSettingsListener( ExchangeSettingsDialog d) {
		dialog = d;
	}

	public final void actionPerformed(ActionEvent actionevent) {
		ExchangeSettingsDialog dialog1 = dialog;
		ExchangeSettingsDialog e = dialog;
		{

			// Bring up busy cursor
			CommonUtils.setWaitCursor( dialog1, true);
			
			// Disable the buttons
			dialog1.okButton.setEnabled(false);
			dialog1.cancelButton.setEnabled(false);
			
			Runnable runner =  new SaveSettingsTask( dialog1, e);
			new Thread( runner).start();
		}
	}
}
