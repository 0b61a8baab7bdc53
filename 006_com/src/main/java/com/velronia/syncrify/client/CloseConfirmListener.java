/*
 * Asks the user to confirm closing the backup progress window. Closing first switches the frame to
 * exit on close, then a yes/no dialog over the parent frame decides whether that setting stays or
 * reverts.
 */
package com.velronia.syncrify.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import com.velronia.archive.CommonUtils;

final class CloseConfirmListener extends WindowAdapter {

	private BackupProgressFrame frame;
	private final JFrame parentFrame;

	CloseConfirmListener(BackupProgressFrame frame, JFrame parentFrame) {
		this.frame = frame;
		this.parentFrame = parentFrame;
	}

	public void windowClosing(WindowEvent e) {
		// Set before the question is asked because JFrame applies its default close operation
		// after the listeners return, so a confirming answer lets this same close exit the
		// application.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		String[] message = {
				Messages.getInstance().getString("BTN_YES")
				, Messages.getInstance().getString("BTN_NO")
			};
		boolean stop = CommonUtils.showOptionDialog(parentFrame, Messages.getInstance().getString("LBL_QUESTION"),
				Messages.getInstance().getString("PROMPT_BACKUP_IN_PROGRESS"), message);
		// When showOptionDialog returns false, the frame goes back to ignoring the close and stays
		// open.
		if (!stop) {
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		}
	}
}
