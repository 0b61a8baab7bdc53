package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * One button serves both add and remove; its current label picks the operation.
 */
final class ClientAddRemoveAction implements ActionListener 
{
    private SyncrifyClient client;

    ClientAddRemoveAction(SyncrifyClient client) 
    {
        this.client = client;
    }

	public final void actionPerformed(ActionEvent e) 
	{
		// Check if the button says add or remove
		if( client.addScheduleButton.getText().equals("Add"))
		{
			// Add was clicked
			client.addJob();
		}
		else
		{
			// Remove was clicked
			client.removeJob();
		}
	}
}
