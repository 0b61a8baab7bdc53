/*
 * Mouse listener on the dialog's "what is this" label; a click opens the restore-by-days help page
 * under the branding links URL. The dialog argument is not kept.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.velronia.syncrify.support2.Branding;

/**
 * Takes the user to the links page 
 */
final class WhatIsThisListener extends MouseAdapter {

	WhatIsThisListener( RestoreByDaysDialog restoreByDaysDialog ) {}

	@Override
	public final void mouseClicked( MouseEvent e ) {
		SyncrifyClient.getInstance().openUrl( Branding.getInstance().getLinksUrl() + "SyncrifyRestoreByDays.htm" );
	}
}
