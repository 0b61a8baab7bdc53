/*
 * Starts profile creation by calling the static SyncrifyClient.createProfile with the held client
 * on any action event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NewProfileAction implements ActionListener
{
	private SyncrifyClient client;

	NewProfileAction(SyncrifyClient client)
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		SyncrifyClient.createProfile(client);
	}
}
