package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class PublicLinkCancelHandler implements ClickHandler {

	private PublicLinkDialog dialog;

	PublicLinkCancelHandler(PublicLinkDialog p) {
		this.dialog = p;
	}

	/**
	 * Hides without calling the handler, so nothing is sent or remembered.
	 */
	public final void onClick(ClickEvent event) {
		dialog.hide();
	}

}
