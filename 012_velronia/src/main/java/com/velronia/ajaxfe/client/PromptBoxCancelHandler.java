/*
 * Closes the prompt without calling its handler, so a cancelled prompt produces no answer
 * callback.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class PromptBoxCancelHandler implements ClickHandler {

	private PromptBox box;

	PromptBoxCancelHandler(PromptBox box) {
		this.box = box;
	}

	public final void onClick(ClickEvent event) {
		box.hide();
	}

}
