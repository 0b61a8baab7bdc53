package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class PromptBoxCancelHandler implements ClickHandler {

	private PromptBox x;

	PromptBoxCancelHandler(PromptBox p) {
		this.x = p;
	}

	/**
	 * Hides only; the handler is never called, so a cancel gives no answer.
	 */
	public final void onClick(ClickEvent event) {
		x.hide();
	}

}
