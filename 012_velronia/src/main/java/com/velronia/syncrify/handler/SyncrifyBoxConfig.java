/*
 * Admin page for SyncriBox settings stored in AppConfig. With st "save", it writes the folder name
 * and the encryption flag and then redisplays the form. With st "artifacts", it lists the cached
 * artifacts, optionally for one user. Any other value shows the form, which is filled from the
 * stored values.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.syncrify.cache.ArtifactCacheManager;

public class SyncrifyBoxConfig extends SyncrifyHandler {
	
	@Override
	protected void dealWithIt() {
		// Get the command that is to be executed
		final String st;
		if ( (st=request.getParameter("st")) != null  && st.equals("save") ) {
			saveConfig();
			showConfig();
		} else if ( null != st && st.equals("artifacts") ) {
			showArtifacts();
		} else {			
			showConfig();
		}	
	}
	
	
	/**
	 * Show config GUI
	 */
	private void showConfig() {
		// The folder name defaults to "SyncriBox". Any other stored name, compared without case,
		// makes the field readonly, so the field cannot be changed on this form after a custom
		// name is saved.
		final String subFolderName = AppConfig.getInstance().getStringValue("SyncriBoxFolderName", "SyncriBox");
		request.setAttribute("additionalAttr", "");
		request.setAttribute("folderName", subFolderName);		
		if ( subFolderName.equalsIgnoreCase("SyncriBox")) {
			request.setAttribute("additionalAttr", "");
		} else {
			request.setAttribute("additionalAttr", "readonly");
		}

		// When no encryption setting has been stored yet, the box shows as checked by default.
		if ( AppConfig.getInstance().getStringValue("SyncriBoxUseEncryption") != null ) {
			request.setAttribute("useEncryption", AppConfig.getInstance().getBooleanValue("SyncriBoxUseEncryption") ? "checked" : "" );
		} else {
			request.setAttribute("useEncryption", "checked" );
		}

		
		request.setAttribute("activeClients", ArtifactCacheManager.getInstance().listClients());

		dispatchToJsp("SbConfig.jsp");
	}
	
	
	/**
	 * Save the SyncriBox folder name and encryption setting.
	 */
	private void saveConfig() {
		final String folderName = request.getParameter("folderName");
		// An unticked checkbox sends no parameter, so null here means false.
		final boolean useEncryption = request.getParameter("useEncryption") != null;

		// Update each value, or add it when it cannot be set
		try {
			// setConfigValue returns false when the value cannot be set. The key is then added
			// with its type, and saveConfig writes both keys at the end.
			if ( ! AppConfig.getInstance().setConfigValue("SyncriBoxFolderName", folderName ) ) {
				AppConfig.getInstance().addConfigValue("SyncriBoxFolderName", folderName, ConfigHolder.CT_STRING);
			}

			if ( ! AppConfig.getInstance().setConfigValue("SyncriBoxUseEncryption", String.valueOf(useEncryption) ) ) {
				AppConfig.getInstance().addConfigValue("SyncriBoxUseEncryption", String.valueOf(useEncryption), ConfigHolder.CT_BOOLEAN);
			}
			AppConfig.getInstance().saveConfig();
			request.setAttribute("infoMessage", "Configuration saved successfully");
		} catch ( InvalidInputException iie ) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to save settings for SyncriBox. " + iie.getMessage());
			return;
		}
	}

	
	/**
	 * Show the SyncriBox artifacts, optionally filtered by user
	 */
	private void showArtifacts() {
		request.setAttribute("userList", ArtifactCacheManager.getInstance().listUids());
		// filteredUser may be absent, and its value, null or not, is passed to listArtifacts
		// unchanged.
		request.setAttribute("artifacts", ArtifactCacheManager.getInstance().listArtifacts(request.getParameter("filteredUser")));
		dispatchToJsp("SbArtifacts.jsp");
	}
}
