/*
 * When its component is shown, this listener queues a FocusRequester so the password field asks
 * for focus.
 */
package com.velronia.archive;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

final class FocusOnShowListener extends ComponentAdapter
{
	private final JPasswordField field;

	FocusOnShowListener(final JPasswordField field)
	{
		this.field = field;
	}

	@Override
	public void componentShown(ComponentEvent newEvent)
	{
		FocusRequester runnable = new FocusRequester(this, field);
		// invokeLater lets the current show event finish before focus is requested.
		SwingUtilities.invokeLater(runnable);
	}

}
