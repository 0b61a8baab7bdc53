/*
 * Mouse listener that asks the client to create a profile on every click, whatever button or
 * count.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ClientClickHandler extends MouseAdapter
{
	private SyncrifyClient client;	
	
	 ClientClickHandler(SyncrifyClient client) 
	 {
		this.client = client;
	}

	@Override
	public final void mouseClicked( MouseEvent event )
	{
		client.createProfile();
	}	 
}
