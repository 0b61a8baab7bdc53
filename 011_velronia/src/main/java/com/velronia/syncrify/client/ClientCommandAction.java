/*
 * Action listener that runs the client's testConnection for every action event, ignoring the
 * event's source and details.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientCommandAction implements ActionListener 
{
	private SyncrifyClient client;

    ClientCommandAction(SyncrifyClient client) 
    {
    	this.client = client;
    }
		
    public final void actionPerformed(ActionEvent event) 
    {
    	client.testConnection();
    }
}
