/*
 * Calls the restore-path dialog's updateControls on each change event from whatever component it
 * is registered on.
 */
package com.velronia.syncrify.client;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ConfigChangeListener implements ChangeListener {
	
	private RestorePathDialog owner = null;
	
	ConfigChangeListener( RestorePathDialog owner ) {
		this.owner = owner;
	}

	public void stateChanged( ChangeEvent ce ) {
		owner.updateControls();
	}
}
