package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * This is our Save listener that check validity of fields on the page and then
 * for success, it saves the schedule profile
 */
final class SaveListener implements ActionListener {

	private ScheduleDialog dialog;
	
	/**
	 * Constructor for SaveListener
	 */
	SaveListener(ScheduleDialog hostRef) {
		dialog = hostRef;
	}

	/**
	 * This is called when an action is performed by the listener.
	 *
	 * @param e
	 *            The <code>ActionEvent</code>
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {

		// Validation must run first, since buildProfile's setMinute would throw on non-numeric
		// interval text.
		if (dialog.validateInput()) {

			dialog.buildProfile();
			// The dialog is only hidden, not disposed. It is closed only on a valid save.
			dialog.setVisible(false); // Make this dialog invisible

		} else {
			// With a null parent, the warning is centered on the screen rather than over the
			// dialog.
			JOptionPane.showMessageDialog(null, dialog.errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
		}
	}
}
