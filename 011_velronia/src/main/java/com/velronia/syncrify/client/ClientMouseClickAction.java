/*
 * Mouse listener that opens the client's settings on any click, matching what ClientSettingsAction
 * does for action events.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ClientMouseClickAction extends MouseAdapter
{
	private SyncrifyClient client;

	ClientMouseClickAction(SyncrifyClient client) {
		this.client = client;
	}
    
	@Override
	public final void mouseClicked(MouseEvent e)
	{
		client.openSettings();
	}	
}
