/*
 * Closes the public link dialog on Cancel without calling its handler, so nothing entered is
 * reported or cached.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class PublicLinkCancelClickHandler implements ClickHandler {

	private PublicLinkDialog dialog;

	PublicLinkCancelClickHandler(PublicLinkDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(ClickEvent event) {
		dialog.hide();
	}
}
