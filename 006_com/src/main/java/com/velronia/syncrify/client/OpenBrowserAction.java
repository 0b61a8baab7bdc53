/*
 * Asks the client for its add-account URL, passing true, and opens that URL through the client on
 * each action.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenBrowserAction implements ActionListener
{
	private SyncrifyClient client;

	OpenBrowserAction(SyncrifyClient client)
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		String url = client.getAddAccountUrl(true);
		client.openUrl(url);
	}
}
