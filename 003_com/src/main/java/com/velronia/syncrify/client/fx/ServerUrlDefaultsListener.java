package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.ClientProfile;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Class to detect the changes in the Server URL (the assumption is, at 
 * this point there aren't any saved profiles, so we are filling out the
 * initial profile values from the GUI).
 */
final class ServerUrlDefaultsListener 
	implements ChangeListener<Boolean> {
	private ClientFXOuterShellController controller;
	
	ServerUrlDefaultsListener(ClientFXOuterShellController controller) {
		this.controller = controller;
	}

	@Override
	public final void changed(
			ObservableValue<? extends Boolean> ov, 
			Boolean oldValue, 
			Boolean newValue) {
		if (ClientProfile.listProfiles(false).size() == 0) {
			if (controller.currentProfile.getServerUrl() == null 
					|| controller.currentProfile.getServerUrl().isEmpty()) {
				controller.currentProfile.setServerUrl(
						controller.txtServerUrl.getText());
				controller.fillDefaultFoldersIfNecessary();
			}
		}
	}
}
