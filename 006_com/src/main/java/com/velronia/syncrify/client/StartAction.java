/*
 * Calls beginProcess on the EncryptDialog held since construction whenever the action fires.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StartAction implements ActionListener
{
	private EncryptDialog dialog;

	StartAction( EncryptDialog dialog )
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		dialog.beginProcess();
	}
}
