package com.velronia.ui.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
  Listens for the user clicks on the 'Close' button.
 */
final class CloseListener implements ActionListener
{
	/** A reference to the TextDialog */
	private TextDialog dialog;
	
	/**
	  Creates a new instance of the listener.
	  @param dialog A reference to the TextDialog.
	 */
	CloseListener(TextDialog dialog)
	{
		this.dialog = dialog;
	}
	
	/**
	  Invoked when the user clicks the 'Close' button.
	  @param evt The action event
	 */
	public final void actionPerformed(ActionEvent evt)
	{
		// Hides without disposing, so the same dialog can be shown again. For a modal dialog this
		// returns from the setVisible(true) that opened it.
		dialog.setVisible(false);
	}
}
