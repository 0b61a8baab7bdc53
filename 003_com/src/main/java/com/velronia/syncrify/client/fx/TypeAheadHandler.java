/*
 * Typed-key handler that appends each typed character to the controller's lastTreeWord and then
 * moves the tree selection with navigateToNextTreeNode.
 */
package com.velronia.syncrify.client.fx;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

final class TypeAheadHandler 
	implements EventHandler<KeyEvent> {
	private ClientFXOuterShellController controller;
	
	TypeAheadHandler(ClientFXOuterShellController controller) {
		this.controller = controller;
	}

	@Override
	public final void handle(final KeyEvent event) {
		// Events that carry no typed character hold CHAR_UNDEFINED and are skipped, so they never
		// reach the buffer.
		if (!event.getCharacter().equals(KeyEvent.CHAR_UNDEFINED)) {
			controller.lastTreeWord.appendChar(event.getCharacter());
			controller.navigateToNextTreeNode();
		}
	}
}
