/*
 * Forwards any action event to the static SyncrifyClient.checkForUpgrade, passing the client held
 * since construction.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CheckUpdatesAction implements ActionListener
{
	private SyncrifyClient client;

	CheckUpdatesAction( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		SyncrifyClient.checkForUpgrade(client);
	}
}
