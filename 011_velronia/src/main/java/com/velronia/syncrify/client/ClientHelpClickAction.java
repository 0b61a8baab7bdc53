/*
 * Action listener that calls the client's createProfile on every action event, the same call
 * ClientClickHandler makes on clicks.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientHelpClickAction implements ActionListener 
{
    private SyncrifyClient client;

    ClientHelpClickAction(SyncrifyClient client) {
        this.client = client;
    }
    
	public final void actionPerformed(ActionEvent e) 
	{
		client.createProfile();
	}
}
