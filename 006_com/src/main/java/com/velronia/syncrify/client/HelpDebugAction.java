/*
 * Runs the client's onLogoDoubleClick handler on any action event, giving this action the same
 * effect as that handler.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HelpDebugAction implements ActionListener
{
	private SyncrifyClient client;

	HelpDebugAction( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		client.onLogoDoubleClick();
	}
}
