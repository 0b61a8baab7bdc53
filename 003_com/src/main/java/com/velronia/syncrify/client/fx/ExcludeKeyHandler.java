/*
 * Key handler that passes Delete to removeExcludedObject and Escape to resetProfile on the
 * controller, and ignores every other key.
 */
package com.velronia.syncrify.client.fx;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class ExcludeKeyHandler 
	implements EventHandler<KeyEvent> {
	private ClientFXOuterShellController controller;
	
	ExcludeKeyHandler(ClientFXOuterShellController controller) {
		this.controller = controller;
	}

	@Override
	public final void handle(KeyEvent event) {
		if (event.getCode() == KeyCode.DELETE) {
			controller.removeExcludedObject();
        } else if (event.getCode() == KeyCode.ESCAPE) {
        	controller.resetProfile();
        } 
	}
}
