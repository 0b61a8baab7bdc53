/*
 * A restore dialog that changes only its title, the localized restore-button text followed by "
 * MySQL".
 */
package com.velronia.syncrify.client.mysql;

import com.velronia.syncrify.client.plugin.VersionDialog;
import com.velronia.syncrify.client.Messages;

import javax.swing.JFrame;

public final class MySqlRestoreDialog extends VersionDialog {

	public MySqlRestoreDialog(JFrame pOwner) {
		super(pOwner);
	}

	@Override
	protected String getDialogTitle() {
		return Messages.getInstance().getString("BTN_RESTORE") + " MySQL";
	}

}
