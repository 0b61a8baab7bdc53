/*
 * Action listener that asks the client to refresh its profile each time an action event arrives.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientRefreshAction implements ActionListener 
{
    private SyncrifyClient client;

    ClientRefreshAction(SyncrifyClient client) 
    {
        this.client = client;
    }

	public final void actionPerformed(ActionEvent e) 
	{
		client.refreshProfile();
	}
}
