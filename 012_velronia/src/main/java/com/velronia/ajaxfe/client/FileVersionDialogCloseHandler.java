/*
 * Closes the file-version dialog when its close control is clicked, by hiding the dialog this
 * handler was built with.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class FileVersionDialogCloseHandler implements ClickHandler {

	private FileVersionDialog dialog;

	FileVersionDialogCloseHandler(FileVersionDialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(ClickEvent event) {
		this.dialog.hide();
	}

}
