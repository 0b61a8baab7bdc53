/*
 * Restore button action that asks the controller for a selected restore plugin, then restores
 * through that plugin, or restores the selected folder when none is returned.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.plugin.RestorePlugin;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class RestoreButtonHandler 
	implements EventHandler<ActionEvent> {
	private ClientFXOuterShellController controller;
	
	RestoreButtonHandler(ClientFXOuterShellController controller) {
		this.controller = controller;
	}

	@Override
	public final void handle(ActionEvent actionEvent) {
		RestorePlugin selectedPlugin = controller.getSelectedPlugin();
		if (selectedPlugin == null) {
			controller.restoreSelectedFolder();
		} else {
			controller.restoreSelectedPlugin(selectedPlugin);
		}
	}
}
