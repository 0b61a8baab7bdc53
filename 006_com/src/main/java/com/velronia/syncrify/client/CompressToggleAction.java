/*
 * Enables the client's save button on every action event; the event source and its state are never
 * checked.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CompressToggleAction implements ActionListener
{
	private SyncrifyClient client;

	CompressToggleAction( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		client.saveButton.setEnabled( true );
	}
}
