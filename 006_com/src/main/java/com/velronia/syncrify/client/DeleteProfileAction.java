package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Delegates to the client to delete the current profile.
 */
final class DeleteProfileAction implements ActionListener
{
	private SyncrifyClient client;

	DeleteProfileAction( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		SyncrifyClient.deleteProfile(client);
	}
}
