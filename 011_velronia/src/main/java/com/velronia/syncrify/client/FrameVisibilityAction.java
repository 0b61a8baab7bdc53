/*
 * Action listener that reloads the client's profile, but only while the given frame is visible.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class FrameVisibilityAction implements ActionListener 
{
    private SyncrifyClient client;
	private final JFrame frame;

	FrameVisibilityAction(SyncrifyClient client, JFrame frame)
	{
        this.client = client;
		this.frame = frame;
	}
	
	public final void actionPerformed(ActionEvent event) 
	{
		// A hidden frame makes the event a no-op.
		if(frame.isVisible())
			client.loadProfile();
	}
}
