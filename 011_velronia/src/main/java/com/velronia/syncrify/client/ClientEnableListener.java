/*
 * Action listener that enables the client's save button on each action event; the event's source
 * and command are ignored.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClientEnableListener implements ActionListener 
{
    private SyncrifyClient client;

    ClientEnableListener(SyncrifyClient client) 
    {
        this.client = client;
    }
        
	public final void actionPerformed(ActionEvent e) 
	{
    	client.saveButton.setEnabled(true);
	}
}
