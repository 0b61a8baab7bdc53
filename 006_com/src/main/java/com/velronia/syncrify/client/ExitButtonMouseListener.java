/*
 * Calls SyncrifyClient.closeWindow with the held client on a mouse click, the same call ExitAction
 * makes.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ExitButtonMouseListener extends MouseAdapter
{
	private SyncrifyClient client;

	ExitButtonMouseListener( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void mouseClicked(MouseEvent e)
	{
		SyncrifyClient.closeWindow(client);
	}
}
