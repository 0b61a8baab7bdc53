/*
 * On Ok, passes the answer text, flag and id to the prompt's handler, then hides the prompt, the
 * same steps as the Enter handler.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class PromptBoxOkHandler implements ClickHandler {

	private PromptBox box;

	PromptBoxOkHandler(PromptBox box) {
		this.box = box;
	}

	public final void onClick(ClickEvent event) {
		box.handler.handlerAnswerAfterPrompt(box.answerBox.getText(), box.promptFlag,
				box.promptId);
		box.hide();
	}

}
