package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class PromptBoxOkHandler implements ClickHandler {

	private PromptBox x;

	PromptBoxOkHandler(PromptBox p) {
		this.x = p;
	}

	/**
	 * Passes the typed text back with the prompt's flag and id, then hides.
	 */
	public final void onClick(ClickEvent event) {
		x.handler.handlerAnswerAfterPrompt(x.answerBox.getText(), x.promptFlag,
				x.promptId);
		x.hide();
	}

}
