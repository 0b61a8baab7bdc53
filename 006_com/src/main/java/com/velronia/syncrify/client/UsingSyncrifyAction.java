/*
 * Opens the help URL from the BrandingDefaults singleton through the client's openUrl; the URL is
 * read again on each action.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.velronia.syncrify.backupsupport.BrandingDefaults;

final class UsingSyncrifyAction implements ActionListener
{
	private SyncrifyClient client;

	UsingSyncrifyAction(SyncrifyClient client)
	{
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		client.openUrl(BrandingDefaults.getInstance().getHelpUrl());
	}
}
