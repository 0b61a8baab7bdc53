/*
 * A runnable, queued by FocusOnShowListener, that asks the password field for focus within its
 * window.
 */
package com.velronia.archive;

import javax.swing.JPasswordField;

final class FocusRequester implements Runnable
{
	private final JPasswordField field;

	FocusRequester(FocusOnShowListener focusOnShowListener, JPasswordField field)
	{
		this.field = field;
	}

	public void run()
	{
		field.requestFocusInWindow();
	}
}
