/*
 * Action listener that switches the client's save button on whenever an action event arrives; it
 * never disables it.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientEnableAction implements ActionListener 
{
	private SyncrifyClient client;

    ClientEnableAction(SyncrifyClient client) 
    {
    	this.client = client;
    }
		
    public final void actionPerformed(ActionEvent event) 
    {
    	client.saveButton.setEnabled(true);
    }
}
