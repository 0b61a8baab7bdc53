/*
 * On click, hides the message box it was built for and does nothing else.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;

final class MessageBoxCloseHandler implements ClickHandler {

	private MessageBox messageBox;
	
	MessageBoxCloseHandler(MessageBox messageBox) {
		this.messageBox = messageBox;
	}
	
	public final void onClick(ClickEvent event) {
		messageBox.hide();
		
	}
}
