/*
 * Accepts an input box's text on Ok. Empty text gets an alert and the box stays open. Otherwise
 * the handler receives the index and the text, and then the box hides.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;

final class InputBoxOkClickHandler implements ClickHandler {

	private InputBox inputBox;
	private final int index;
	
	InputBoxOkClickHandler(InputBox inputBox, int index) {
		this.inputBox = inputBox;
		this.index = index;
		
	}
	
	public final void onClick(ClickEvent event) {

		if (inputBox.textBox.getText().length() == 0) {
			Window.alert("You cannot leave the text blank.");
			return;
		}
		inputBox.handler.inputBoxOkClicked(index, inputBox.textBox.getText());
		inputBox.hide();
	}
}
