package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides the client window when the action is performed.
 */

final class HideWindowListener2 implements ActionListener 
{
	private ClientWindow2 frame;
	
	HideWindowListener2(ClientWindow2 frame1) 
	{
		frame = frame1;
	}

	public final void actionPerformed(final ActionEvent event) 
	{
		// Only hides the frame without disposing it, so the same window can be shown again later.
		frame.setVisible(false);
	} 
}
