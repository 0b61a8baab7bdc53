/*
 * On a mouse click, opens the send-email help page: the branding links URL with this page name
 * appended, passed to the client's openUrl.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.velronia.syncrify.backupsupport.BrandingDefaults;

final class SendEmailHelpClickListener extends MouseAdapter {
	SendEmailHelpClickListener(BackupOptionsDialog owner) {
	}
	@Override
	public void mouseClicked(MouseEvent me) {
		SyncrifyClient.getInstance().openUrl(BrandingDefaults.getInstance().getLinksUrl() + "SyncrifySendEmailOption.htm");
	}
}
