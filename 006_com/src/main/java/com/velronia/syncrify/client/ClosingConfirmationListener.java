/*
 * Asks whether to save unsaved profile changes when the main window is closing, and keeps the
 * window open if the user chooses to save but saving fails.
 */
package com.velronia.syncrify.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import com.velronia.archive.CommonUtils;

final class ClosingConfirmationListener extends WindowAdapter {
	private SyncrifyClient parent;

	/**
	  * Frame used as the owner of the confirmation dialog
	  */
	private final JFrame client;

	/**
	 * @param parent
	 * @param client
	 */
	ClosingConfirmationListener(SyncrifyClient parent, JFrame client) {
		this.parent = parent;
		this.client = client;
	}

	@Override
	public final void windowClosing(WindowEvent e) {
		// Reset on every close attempt; JFrame applies its default close operation after window
		// listeners run, so this value decides the current close.
		parent.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		if (parent.saveButton.isEnabled()) {
			String [] options = new String [] {
				Messages.getInstance().getString("BTN_YES"),
				Messages.getInstance().getString("BTN_NO")
			};
			boolean confirmed = CommonUtils.showOptionDialog(client, Messages.getInstance().getString("LBL_QUESTION"), Messages.getInstance().getString("PROMPT_WANNA_SAVE"), options);
			if (confirmed) {
				boolean saved = parent.saveProfile();
				if (!saved) {
					// A failed save cancels the exit; answering No still exits without saving.
					parent.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				}
			}
		}
	}
}
