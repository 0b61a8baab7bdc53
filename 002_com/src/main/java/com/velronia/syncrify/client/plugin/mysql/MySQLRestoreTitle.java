/*
 * Specializes the shared restore dialog for MySQL, overriding only the title that the base dialog
 * shows.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.BaseRestoreDialog;

import javax.swing.JFrame;

public final class MySQLRestoreTitle extends BaseRestoreDialog{

	public MySQLRestoreTitle(JFrame parentFrame) {
		super(parentFrame);
	}

	@Override
	protected final String getDialogTitle() {
		// The localized restore label is followed by a space and "MySQL".
		return Messages.getInstance().getString("BTN_RESTORE") + " MySQL";
	}

 	
}
