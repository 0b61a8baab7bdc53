/*
 * Handles a click in the file replace dialog. It tells the dialog's handler to abort on the
 * existing files for the paste options given at construction, then hides the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class AbortExistingClickHandler implements ClickHandler {

	
	private FileReplaceDialog dialog;
	private final PasteOptions options;
	
	AbortExistingClickHandler(FileReplaceDialog dialog, PasteOptions options) {
		this.dialog = dialog;
		this.options = options;
	}
	
	public final void onClick(ClickEvent event) {

		dialog.handler.pasteActionAbortExistingFiles(options);
		dialog.hide();
		
	}
}
