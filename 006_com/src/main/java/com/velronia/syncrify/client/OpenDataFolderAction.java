/*
 * Calls the client's openInstallFolder on any action event; the event itself is not inspected.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenDataFolderAction implements ActionListener
{
	private SyncrifyClient client;

	OpenDataFolderAction( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		client.openInstallFolder();
	}
}
