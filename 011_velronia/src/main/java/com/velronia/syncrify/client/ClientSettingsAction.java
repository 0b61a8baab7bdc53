/*
 * Action listener that opens the client's settings on each action event, like
 * ClientMouseClickAction does for clicks.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientSettingsAction implements ActionListener 
{
	private SyncrifyClient client;
	
	ClientSettingsAction(SyncrifyClient client) {
		this.client = client;
	}
    
	public final void actionPerformed(ActionEvent e) 
	{
		client.openSettings();
	}
}
