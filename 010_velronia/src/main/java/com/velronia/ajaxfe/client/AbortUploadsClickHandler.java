/*
 * Turns a click on the upload status window's abort button into an abort request for the file
 * named in that window.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class AbortUploadsClickHandler implements ClickHandler {

	
	private FileUploadStatusWindow window;
	
	AbortUploadsClickHandler(FileUploadStatusWindow window) {
		this.window = window;
	}
	
	public final void onClick(ClickEvent event) {

		// A null label or empty text means no file is named, so the click is ignored and the
		// button keeps its text.
		if ( window.fileNameLabel != null && window.fileNameLabel.getText().length() > 0) {
			window.abortButton.setText("Aborting...");
			window.abortHandler.abortUploads(window.fileNameLabel.getText());
			// The window is not hidden here
		}
		
	}
}
