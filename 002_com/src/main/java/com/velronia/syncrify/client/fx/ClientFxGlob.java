package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Messages;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.velronia.logging.Logger2;

/**
 Shared JavaFX dialog helpers.
 */
public class ClientFxGlob {

	/**
	 * Displays a backup report in a separate modal stage
	 * 
	 * @param title is the window title, may be null
	 * @param log is the report content
	 * @param papa is the owner window, such as the primary stage
	 */
	public void displayBackupReport(String title, String log, Window papa) {
		FXMLLoader 			loader;
		Parent 				root;
		FileViewerController 	controller;
		try {
			loader = new FXMLLoader(getClass().getResource("FileViewerFx.fxml"));root = loader.load();

			// Set title and load text
			controller = loader.<FileViewerController> getController();
			// A null controller still shows the stage, but without the close label or the report
			// text.
			if (controller != null) {
				controller.btnClose.setText(Messages.getInstance().getString("BTN_CLOSE"));
				controller.txtMain.setText(log);
			}

			// set title
			Stage newStage = new Stage();
			Scene scene = new Scene(root);
			newStage.setScene(scene);
			if (title != null) newStage.setTitle(title);

			// getAppIcon may return null, and adding null to the icon list throws, which the catch
			// below turns into a log line with no window.
			newStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			newStage.initOwner(papa);
			newStage.initModality(Modality.APPLICATION_MODAL);
			// This blocks the caller until the report window closes, so it must be called on the
			// FX thread.
			newStage.showAndWait();
		}
		catch (Throwable t) { Logger2.log(40000, this, "Unable to load FileViewerFx. " + t.getMessage()); return; }
	}

}
