/*
 * Calls the client's deleteSelectedFolder on any action event; which folder is affected is left to
 * the client.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveEntryAction implements ActionListener
{
	private SyncrifyClient client;

	RemoveEntryAction( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		client.deleteSelectedFolder();
	}
}
