/*
 * Handles the Ok button of an InputBox, passing the actionId and the entered text to the box's
 * handler.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;

final class InputBoxOkClickHandler implements ClickHandler {

	private InputBox inputBox;
	private final int actionId;
	
	InputBoxOkClickHandler(final InputBox ib, final int id) {
		inputBox = ib;
		actionId = id;
	}
	
	public final void onClick(final ClickEvent event) {
		final int id = actionId;
		final InputBox box = inputBox;
		
		// Blank text is refused with an alert and the dialog stays open; a single space counts as
		// text because the check looks only at the length.
		if (box.inputText.getText().length() == 0) {
    		Window.alert("You cannot leave the text blank.");
    		return;
    	}
		box.handler.inputBoxOkClicked(id, box.inputText.getText());
    	// The dialog is hidden only after the handler returns.
    	box.hide();
	}

}
