/*
 * Action listener that calls the client's saveProfile each time it fires; the event itself is not
 * inspected.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientDisplayAction implements ActionListener 
{
	private SyncrifyClient client;

	ClientDisplayAction(SyncrifyClient client)
	{
		this.client = client;	
	}
    
	public final void actionPerformed(ActionEvent event) 
	{
		client.saveProfile();
	}

}
