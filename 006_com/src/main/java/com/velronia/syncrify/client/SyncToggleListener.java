package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Handles toggling the synchronization from stop/start
 */
final class SyncToggleListener implements ActionListener 
{
	private final JButton toggleButton, actionButton;
	private ClientWindow2 frame;
	
	SyncToggleListener(ClientWindow2 frame1, JButton btnSyncToggle, JButton btnSync) 
	{
		frame = frame1;
		toggleButton = btnSyncToggle;
		actionButton = btnSync;
	}

	public final void actionPerformed(final ActionEvent event) 
	{
		// The button's own label serves as the state: only an exact match with generateButtonLabel takes
		// this branch, so renaming either label changes which branch runs.
		if ( toggleButton.getText().equals(ClientWindow2.generateButtonLabel) )
		{
			ClientWindow2.refreshClient();
			toggleButton.setText(ClientWindow2.abortButtonLabel);
			// The other sync button stays disabled until this button is pressed again.
			actionButton.setEnabled(false);			
		}
		else
		{
			frame.setGenerated();
		}
	} 
}
