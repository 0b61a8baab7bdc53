/*
 * Hides a question box after its cancel button is clicked, first telling the box's handler which
 * box, by id, was cancelled.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class InputBoxCancelClickHandler2 implements ClickHandler {
    private QuestionBox box;
	private final int boxId;

	InputBoxCancelClickHandler2(QuestionBox box, int id) {
        this.box = box;
        this.boxId = id;
    }

    public final void onClick(ClickEvent event) {
        box.handler.inputBoxCancelClicked(this.boxId);
        box.hide();
    }
}
