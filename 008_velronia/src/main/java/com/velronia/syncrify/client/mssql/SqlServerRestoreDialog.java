/*
 * Restore dialog that keeps the parent version dialog as is and only sets a title built from the
 * localized restore label.
 */
package com.velronia.syncrify.client.mssql;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.VersionDialog;

import javax.swing.JFrame;

public final class SqlServerRestoreDialog extends VersionDialog {
	
	public SqlServerRestoreDialog(JFrame frame) {
		super(frame);
	}

	@Override
	protected final String getDialogTitle() {
		return Messages.getInstance().getString("BTN_RESTORE") + " MS SQL Server";
	}
}
