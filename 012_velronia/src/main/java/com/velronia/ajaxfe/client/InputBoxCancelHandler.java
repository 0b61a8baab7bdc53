/*
 * Cancels the input box for one slot: the handler learns which index was cancelled, and then the
 * box is hidden.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class InputBoxCancelHandler implements ClickHandler {

	private InputBox box;

	private final int index;

	InputBoxCancelHandler(InputBox box, int index) {
		this.box = box;
		this.index = index;
	}

	public final void onClick(ClickEvent event) {
		this.box.handler.inputBoxCancelClicked(index);
		this.box.hide();
	}

}
