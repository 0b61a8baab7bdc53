/*
 * Action listener that starts the client's runBackgroundBackup on every action event, the same
 * call ClientStartAction makes.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientReloadAction implements ActionListener 
{
    private SyncrifyClient client;

    ClientReloadAction(SyncrifyClient client) 
    {
        this.client = client;
    }

	public final void actionPerformed(ActionEvent e) 
	{
		client.runBackgroundBackup();
	}
}
