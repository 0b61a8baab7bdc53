/*
 * On Ok, reports the index with an empty string as the input, because the question box has no text
 * field, then hides the box.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class QuestionBoxOkHandler implements ClickHandler {

	private QuestionBox box;

	private final int index;

	QuestionBoxOkHandler(QuestionBox box, int index) {
		this.box = box;
		this.index = index;
	}

	public final void onClick(ClickEvent event) {
		box.handler.inputBoxOkClicked(index, "");
		box.hide();
	}

}
