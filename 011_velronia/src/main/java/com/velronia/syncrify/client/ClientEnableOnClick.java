/*
 * Action listener that sets the client's save button enabled for every action event it receives,
 * regardless of source.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientEnableOnClick implements ActionListener 
{
	private SyncrifyClient client;

    ClientEnableOnClick(SyncrifyClient client) 
    {
    	this.client = client;
    }
		
    public final void actionPerformed(ActionEvent event) 
    {
    	client.saveButton.setEnabled(true);
    }
}
