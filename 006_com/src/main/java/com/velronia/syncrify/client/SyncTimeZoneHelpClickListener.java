/*
 * On a mouse click, opens the sync-time-zone help page: the branding links URL with this page name
 * appended, passed to the client's openUrl.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.velronia.syncrify.backupsupport.BrandingDefaults;

final class SyncTimeZoneHelpClickListener extends MouseAdapter {
	SyncTimeZoneHelpClickListener(BackupOptionsDialog owner) {
	}
	@Override
	public void mouseClicked(MouseEvent me) {
		SyncrifyClient.getInstance().openUrl(BrandingDefaults.getInstance().getLinksUrl() + "SyncrifySyncTimeZone.htm");
	}
}
