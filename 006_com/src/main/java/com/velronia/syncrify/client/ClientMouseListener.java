/*
 * Calls the static SyncrifyClient.createProfile with the held client on every mouse click, the
 * same call NewProfileAction makes.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ClientMouseListener extends MouseAdapter
{
	private SyncrifyClient client;

	ClientMouseListener( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void mouseClicked( MouseEvent e) 
	{
		SyncrifyClient.createProfile(client);
	}
}
