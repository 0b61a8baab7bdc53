/*
 * Mouse listener that, on any click, opens the backup-type help page by appending its page name to
 * the branding links URL.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.velronia.syncrify.support2.Branding;

final class BackupTypeHelpListener extends MouseAdapter {

	BackupTypeHelpListener( ClientWindow2 clientWindow2 ) {}

	@Override
	public final void mouseClicked( MouseEvent e ) {
		SyncrifyClient.getInstance().openUrl( Branding.getInstance().getLinksUrl() + "SyncrifyBackupType.htm" );
	}
}
