/*
 * Hides the message box it was built with when the button is clicked; nothing else follows.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class SynMessageBoxOkHandler implements ClickHandler {

	private SynMessageBox box;

	SynMessageBoxOkHandler(SynMessageBox synMessageBox) {
		this.box = synMessageBox;
	}

	public final void onClick(ClickEvent event) {
		box.hide();
	}

}
