/*
 * Enables Save to mark a change, then makes the recipients field editable only while the email
 * checkbox is selected.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EmailToggleAction implements ActionListener
{
	private SyncrifyClient client;

	EmailToggleAction( SyncrifyClient client )
	{
			this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		client.saveButton.setEnabled( true );
		client.recipientsField.setEditable( client.emailCheck.isSelected());
	}
}
