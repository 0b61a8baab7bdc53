/*
 * Opens text content in a modal FileViewerFx window that carries the application icon and
 * stylesheet, and waits until the user closes it.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Messages;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.velronia.logging.Logger2;

public class ClientFxGlob {

	public ClientFxGlob() {

	}
	
	/**
	 * showAndWait blocks the caller until the viewer closes and must be called on the FX
	 * application thread. Any failure is logged rather than thrown.
	 */
	public void displayBackupReport(String title, String content, Window papa) {
    	try {
            // Renders the file viewer used to show the report
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FileViewerFx.fxml"));
            Parent root = (Parent) loader.load();
            
            // Fill in the viewer controls
            FileViewerController fvfc = (FileViewerController) loader.getController();
            // If the loader has no controller, the viewer opens without its text and button label.
            if (fvfc != null) {
            	fvfc.btnClose.setText(Messages.getInstance().getString("BTN_CLOSE"));
            	fvfc.txtMain.setText(content);
            }
            
            Stage stage = new Stage();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            if (title != null) {
            	stage.setTitle(title);
            }
            // Depends on ClientFX.start having already set the singleton.
            stage.getIcons().add(ClientFX.getInstance().getAppIcon());
            scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
            stage.initOwner(papa);
            // The owner and application-wide modality keep other windows from taking input while
            // the viewer is open.
            stage.initModality(Modality.APPLICATION_MODAL); 
            
            stage.showAndWait();
        } catch(Throwable t) {
        	Logger2.log(Logger2.ERROR, this, "Unable to load FileViewerFx. " + t.getMessage());
        }
	}

}
