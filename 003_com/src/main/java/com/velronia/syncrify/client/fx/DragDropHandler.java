package com.velronia.syncrify.client.fx;

import java.io.File;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;

/**
 * Class to handle the drag and drop, primarily to enable drag and drop of files/folders 
 * to the tree control.
 *
 */
final class DragDropHandler 
	implements EventHandler<DragEvent> {
	private ClientFXOuterShellController controller;
	
	DragDropHandler(ClientFXOuterShellController controller) {
		this.controller = controller;
	}

	@Override
	public final void handle(DragEvent event) {
		Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
            success = true;
            for (File file:db.getFiles()) {
            	controller.addAFileFolderToProfile(file);
            }
        }
        event.setDropCompleted(success);
        event.consume();
	}
}
