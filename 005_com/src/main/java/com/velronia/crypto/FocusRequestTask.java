/*
 * Runnable that, when run, asks for keyboard focus within its window for the password field given
 * at construction.
 */
package com.velronia.crypto;

import javax.swing.JPasswordField;

final class FocusRequestTask
implements Runnable
{

	private final JPasswordField passwordField;

	FocusRequestTask(PasswordShownListener passwordshownlistener, JPasswordField jpasswordfield)
	{
		this.passwordField = jpasswordfield;
	}

	public final void run()
	{
		passwordField.requestFocusInWindow();
	}
}
