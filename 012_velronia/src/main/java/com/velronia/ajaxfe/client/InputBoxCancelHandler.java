package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class InputBoxCancelHandler implements ClickHandler {

	private InputBox x;

	private final int index;

	InputBoxCancelHandler(InputBox i, int index) {
		this.x = i;
		this.index = index;
	}

	/**
	 * The handler is told before the box hides.
	 */
	public final void onClick(ClickEvent event) {
		this.x.handler.inputBoxCancelClicked(index);
		this.x.hide();
	}

}
