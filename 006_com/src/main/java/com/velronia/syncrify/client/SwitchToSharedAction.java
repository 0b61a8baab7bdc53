/*
 * Forwards any action event to the client's confirmDataFolderMove, passing nothing from the event
 * itself.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SwitchToSharedAction implements ActionListener
{
	private SyncrifyClient client;

	SwitchToSharedAction( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		client.confirmDataFolderMove();
	}
}
