/*
 * Lets Enter in the answer field act like the Ok button.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;

final class PromptBoxEnterKeyHandler implements KeyUpHandler {

	private PromptBox box;

	PromptBoxEnterKeyHandler(PromptBox box) {
		this.box = box;
	}

	public final void onKeyUp(KeyUpEvent event) {
		// The handler is called before the hide, with the current text and the prompt's flag and
		// id. Other keys do nothing.
		if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
			box.handler.handlerAnswerAfterPrompt(box.answerBox.getText(),
					box.promptFlag, box.promptId);
			box.hide();
		}
	}

}
