package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Ignores the direction change while the client is setting the combo from code.
 */
final class DirectionChangeAction implements ActionListener
{
	private SyncrifyClient client;

	DirectionChangeAction( SyncrifyClient client )
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		if( client.suppressDirectionEvent )	// Suppress event for direction combo only
			return; 
		
		// Choosing index 1 clears the delete-files option, so that option never stays on for that
		// direction.
		if(client.directionCombo.getSelectedIndex() == 1)
		{
			// Uncheck the delete option when the second direction is chosen
			client.deleteFilesCheck.setSelected( false );
		}
		client.saveButton.setEnabled( true );
	}
}
