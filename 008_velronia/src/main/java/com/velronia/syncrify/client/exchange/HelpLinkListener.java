/*
 * Opens the plugin's help page in a browser when the link label is clicked; the page is the
 * branding links base plus a fixed file name.
 */
package com.velronia.syncrify.client.exchange;

import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.support2.Branding;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class HelpLinkListener extends MouseAdapter {

	public void mouseClicked(MouseEvent mouseevent)	{

		SyncrifyClient cc = SyncrifyClient.getInstance();		
		cc.openBrowser( Branding.getInstance().getLinksUrl() + "SyncrifyExchangePlugin.htm");
	}

	public HelpLinkListener( ExchangeSettingsDialog dialog) {
	}
}
