/*
 * Builds a JavaFX window for sending and receiving files. The constructor loads the layout from an
 * FXML classpath resource, wraps it in a 600 by 400 scene, and passes the stage, scene,
 * credentials and server configuration to the loader's controller. It does not show the window;
 * the caller does.
 */
package com.velronia.syncrify.client.syncribox;
import app.build.ServerConfig;

import com.velronia.syncrify.api.SyncriBoxCredentials;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import logging.Logger;
import app.crypt.ClientUtils;

public final class SendReceiveStage extends Stage {

	private ServerConfig config;
	private Scene scene;
	private Parent root;
	private SendReceiveDialogController controller;
	private SyncriBoxCredentials credentials;

	public SendReceiveStage(SyncriBoxCredentials credentials, ServerConfig config ) throws IOException{
		
		this.credentials = credentials;
		this.config = config;
		
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/velronia/syncrify/client/syncribox/SendReceiveDialog.fxml"));
		Logger.log(Logger.DEBUG,"SendReceiveStage","FXMLLoader initialized");
    
		try{
			
			if(loader.getClassLoader() == null) {
				// Falls back to this class's loader when none is set, so classes named in the FXML
				// can still be resolved.
				loader.setClassLoader(getClass().getClassLoader());
			}
			
			root = (Parent) loader.load();
		}
		catch(IOException ex){
			String msg = "Unable to load SendReceiveDialog from fxml. Message: " + ex.getMessage() + 
					"\r\nStack Trace: " + ClientUtils.getStackTrace(ex);
			Logger.log(Logger.ERROR,this, msg);
			// Logs the error with its stack trace, then rethrows so the caller gets no stage.
			throw ex;
		}

		scene = new Scene(root, 600,400);
		// The controller exists only after load has run.
		controller = (SendReceiveDialogController)loader.getController();	
    	controller.setLabels(this, scene);
    	controller.setCredentials(credentials,config);
    	scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
    	
    	setScene(scene);
    }
}
