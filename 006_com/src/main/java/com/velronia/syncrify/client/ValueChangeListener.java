/*
 * Calls the restore-path dialog's updateControls on each change event, the same behaviour as
 * ConfigChangeListener.
 */
package com.velronia.syncrify.client;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ValueChangeListener implements ChangeListener {
	
	private RestorePathDialog owner = null;

	ValueChangeListener( RestorePathDialog owner ) {
		this.owner = owner;
	}
	
	public void stateChanged( ChangeEvent ce ) {
		owner.updateControls();
	}
}
