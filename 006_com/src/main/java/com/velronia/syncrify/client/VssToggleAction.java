/*
 * Forwards each action event to the client's onVssToggled handler, ignoring the event object.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class VssToggleAction implements ActionListener
{
	private SyncrifyClient client;

	VssToggleAction( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		client.onVssToggled();
	}
}
