/*
 * Lets the user confirm an InputBox by pressing Enter, with the same checks and steps as the Ok
 * button.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Window;

final class InputBoxKeyUpHandler implements KeyUpHandler {

	private InputBox inputBox;
	private final int actionId;
	
	InputBoxKeyUpHandler(final InputBox ib, final int id) {
		inputBox = ib;
		actionId = id;
	}
	
    public final void onKeyUp(KeyUpEvent event) {
    	// Only the Enter key acts; any other key release is ignored.
    	if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
    		final InputBox box = inputBox;
    		final int id = actionId;
	    	// An empty text shows an alert and returns, so the dialog stays open and the handler
	    	// is not called.
	    	if (box.inputText.getText().length() == 0) {
        		Window.alert("You cannot leave the text blank.");
        		return;
    		}
	    	// The handler is called before hide, so it sees the text while the dialog is still
	    	// showing.
	    	box.handler.inputBoxOkClicked(id, box.inputText.getText());
        	box.hide();			
		}
    }

}
