/*
 * Calls updatePasswordFields on the EncryptDialog given at construction each time the action
 * fires.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowPasswordAction implements ActionListener
{
	private EncryptDialog dialog;

	ShowPasswordAction( EncryptDialog dialog )
	{
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		dialog.updatePasswordFields();
	}
}
