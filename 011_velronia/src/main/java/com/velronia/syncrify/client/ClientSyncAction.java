/*
 * Action listener that triggers the client's sync method each time an action event fires, without
 * inspecting the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientSyncAction implements ActionListener 
{
    private SyncrifyClient client;

    ClientSyncAction(SyncrifyClient client) 
    {
        this.client = client;
    }

	public final void actionPerformed(ActionEvent e) 
	{
		client.sync();
	}
}
