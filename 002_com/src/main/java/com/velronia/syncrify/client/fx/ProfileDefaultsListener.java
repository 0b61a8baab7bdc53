package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.ClientProfile;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Fills in the server URL and default folders of the current profile when no profile exists yet.
 */
final class ProfileDefaultsListener implements ChangeListener<Boolean> {

	private ClientFXOuterShellController 	controller;
	
	ProfileDefaultsListener(ClientFXOuterShellController mainController) {
		this.controller = mainController;
	}

	@Override
	public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		ProfileDefaultsListener 	listener = this;
		// Defaults are applied only for a first-time setup with no saved profiles and no preferred
		// host yet.
		if (ClientProfile.listProfiles(false).size() == 0 
		&& (listener.controller.currentProfile.getServerHost() == null ||  listener.controller.currentProfile.getServerHost().isEmpty())){
			// A good place to introduce the new profile
			listener.controller.currentProfile.setServerUrl(listener.controller.txtServerUrl.getText());
			// folders go back to default
			listener.controller.fillDefaultFoldersIfNecessary();
		}
	}
}
