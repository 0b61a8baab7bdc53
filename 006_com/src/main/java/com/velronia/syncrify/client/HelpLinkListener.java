package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;
import com.velronia.syncrify.backupsupport.BrandingDefaults;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens the disaster recovery help page when the link is clicked
 *
 */
final class HelpLinkListener extends MouseAdapter {

	private CreateProfileDialog owner;

	HelpLinkListener(final CreateProfileDialog owner) {
		this.owner = owner;
	}

	/**
	 * Mouse clicked event on the link
	 */
	public final void mouseClicked(final MouseEvent e) {
		showWebPage( owner );
	}

	/**
	 * Launches a page in the default browser
	 * @param parent Parent component to display error
	 */
	protected void showWebPage( final Component parent) {
		// The page name is appended to the branding links URL, so url is never null; the empty
		// check only fails on a link base that is null or blank.
		final String url = BrandingDefaults.getInstance().getLinksUrl() + "SyncrifyDisasterRecovery.htm";
		if ( url == null || url.trim().length() == 0) {
			CommonUtils.showError( parent, Messages.getInstance().getString("ERROR_EMPTY_URL_B4_BROWSING") );
			return;
		}

		try {
			// Desktop.getDesktop() throws UnsupportedOperationException on platforms without
			// desktop support; only IO and URI errors are shown to the user.
			Desktop.getDesktop().browse( new URI( url ) );
		} catch (IOException e1) {
			CommonUtils.showError( parent, e1.getMessage());
		} catch (URISyntaxException e1) {
			CommonUtils.showError( parent, e1.getMessage());
		}
	}
}
