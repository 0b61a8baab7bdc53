/*
 * Closes the public-link dialog without calling its handler, so nothing is sent and the remembered
 * field values stay unchanged.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class PublicLinkCancelHandler implements ClickHandler {

	private PublicLinkDialog dialog;

	PublicLinkCancelHandler(PublicLinkDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(ClickEvent event) {
		dialog.hide();
	}

}
