/*
 * On any mouse click, asks the SyncrifyClient passed to the constructor to open the page formed by
 * appending SyncrifyDirection.htm to the branding links URL.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.velronia.syncrify.backupsupport.BrandingDefaults;

final class VersioningInfoMouseListener extends MouseAdapter {

	/**
	 * Set by the constructor and used on every click.
	 */
	private SyncrifyClient client;
	
	/**
	 * @param client
	 */
	VersioningInfoMouseListener(SyncrifyClient client) {
		this.client = client;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public final void mouseClicked(MouseEvent ev) {
		// Redirect  user to the appropriate link
		client.openUrl(BrandingDefaults.getInstance().getLinksUrl() + "SyncrifyDirection.htm");
	}
}
