package com.velronia.syncrify.client.fx;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * This class implements the EventHandler as a separate class to deal with [DELETE], 
 * [ESCAPE], [ENTER] and [BACKSPACE] keys on the tree control.
 *
 */
final class TreeKeyHandler 
	implements EventHandler<KeyEvent> {
	private ClientFXOuterShellController controller;

	TreeKeyHandler(ClientFXOuterShellController controller) {
		this.controller = controller;
	}

	@Override
	public final void handle(KeyEvent event) {
		if (event.getCode() == KeyCode.DELETE) {
			controller.deleteSelectedTopLevelFolder();
        } else if (event.getCode() == KeyCode.ESCAPE) {
        	controller.resetProfile();
        } else if (event.getCode() == KeyCode.ENTER) {
        	controller.expandSelectedNode();
        } else if (event.getCode() == KeyCode.BACK_SPACE) {
        	controller.selectParentNode();
        } 
	}
}
