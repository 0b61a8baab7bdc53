/*
 * On Replace all, has the dialog mark every file in the paste options for replacement. It then
 * hands those options to the dialog's handler and closes the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class ReplaceAllClickHandler implements ClickHandler {

	
	private FileReplaceDialog dialog;
	private final PasteOptions options;
	
	ReplaceAllClickHandler(FileReplaceDialog dialog, PasteOptions options) {
		this.dialog = dialog;
		this.options = options;
	}
	
	public final void onClick(ClickEvent event) {
		// Marking comes first, so the handler receives options already set to replace.
		dialog.markAllToReplace(options);
		dialog.handler.pasteActionReplaceAllFiles(options);
		dialog.hide();
		
	}
}
