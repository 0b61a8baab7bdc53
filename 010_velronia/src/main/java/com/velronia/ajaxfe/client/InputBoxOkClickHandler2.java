/*
 * Handles the OK click of a question box: reports the box id with an empty string to the box's
 * handler, then hides the box.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class InputBoxOkClickHandler2 implements ClickHandler {
    private QuestionBox box;
	private final int boxId;

	InputBoxOkClickHandler2(QuestionBox box, int id) {
        this.box = box;
        this.boxId = id;
    }

    public final void onClick(ClickEvent event) {
        box.handler.inputBoxOkClicked(this.boxId, "");
        box.hide();
    }
}
