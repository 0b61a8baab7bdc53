/*
 * Submits the input box when Enter is released in its field, so the keyboard does what the Ok
 * button does for the same index.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;

final class InputBoxEnterKeyHandler implements KeyUpHandler {

	private InputBox box;

	private final int index;

	InputBoxEnterKeyHandler(InputBox box, int index) {
		this.box = box;
		this.index = index;
	}

	public final void onKeyUp(KeyUpEvent event) {
		// Releasing any other key does nothing.
		if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
			box.submitInput(index);
	}

}
