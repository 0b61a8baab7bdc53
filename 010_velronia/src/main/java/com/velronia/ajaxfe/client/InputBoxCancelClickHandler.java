/*
 * Closes an input box on Cancel. It first tells the box's handler which box was cancelled, using
 * the index fixed at construction, and reports no text.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class InputBoxCancelClickHandler implements ClickHandler {

	private InputBox inputBox;
	private final int index;
	
	InputBoxCancelClickHandler(InputBox inputBox, int index) {
		this.inputBox = inputBox;
		this.index = index;
		
	}
	
	public final void onClick(ClickEvent event) {

		inputBox.handler.inputBoxCancelClicked(index );
		inputBox.hide();
	}
}
