/*
 * Submits the input box for its index when Ok is clicked, the same call the Enter-key handler
 * makes.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class InputBoxOkHandler implements ClickHandler {

	private InputBox box;

	private final int index;

	InputBoxOkHandler(InputBox box, int index) {
		this.box = box;
		this.index = index;
	}

	public final void onClick(ClickEvent event) {
		box.submitInput(index);
	}

}
