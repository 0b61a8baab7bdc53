/*
 * Action listener that calls runBackgroundBackup on the client for every action event, exactly as
 * ClientReloadAction does.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientStartAction implements ActionListener 
{
    private SyncrifyClient client;

    ClientStartAction(SyncrifyClient client) 
    {
        this.client = client;
    }

	public final void actionPerformed(ActionEvent e) 
	{
		client.runBackgroundBackup();
	}
}
