/*
 * Lets the Enter key in an input box's text field act like its Ok button.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Window;

final class InputBoxKeyUpHandler implements KeyUpHandler {

	private InputBox inputBox;
	private final int index;
	
	InputBoxKeyUpHandler(InputBox inputBox, int index) {
		this.inputBox = inputBox;
		this.index = index;
		
	}
	
	/**
	 * Runs on every key release, and keys other than Enter do nothing.
	 */
	public final void onKeyUp(KeyUpEvent event) {

		// Accept when Enter is pressed
		if (event.getNativeKeyCode() == 13) {

			// Same empty-text rule as the Ok button: an alert is shown, the box stays open and
			// nothing is reported.
			if (inputBox.textBox.getText().length() == 0) {
				Window.alert("You cannot leave the text blank.");
				return;
			}
			inputBox.handler.inputBoxOkClicked(index, inputBox.textBox.getText());
			inputBox.hide();
			
		}
	}
}
