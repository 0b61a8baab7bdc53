/*
 * Calls the static SyncrifyClient.closeWindow with the held client whenever the action fires.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitAction implements ActionListener
{
	private SyncrifyClient client;

	ExitAction(SyncrifyClient client)
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		SyncrifyClient.closeWindow(client); 
	}
}
