/*
 * On Cancel, reports the question's index to the handler's cancel callback before hiding the box.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class QuestionBoxCancelHandler implements ClickHandler {

	private QuestionBox box;

	private final int index;

	QuestionBoxCancelHandler(QuestionBox box, int index) {
		this.box = box;
		this.index = index;
	}

	public final void onClick(ClickEvent event) {
		box.handler.inputBoxCancelClicked(index);
		box.hide();
	}

}
