/*
 * Added to both restore radio buttons; each click makes the dialog re-enable or disable its fields
 * through updateFieldStates.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Notified when radio buttons are altered
 */
final class RadioChangeListener implements ActionListener {
	private RestoreByDaysDialog dialog;
	RadioChangeListener( RestoreByDaysDialog dialog ){ this.dialog = dialog; }
	public final void actionPerformed( ActionEvent e ) { dialog.updateFieldStates(); }
}
