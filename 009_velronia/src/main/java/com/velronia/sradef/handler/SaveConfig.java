package com.velronia.sradef.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

/**
 * This class saves the new values in the application's configuration file.
 *
 */
public class SaveConfig extends AbstractPageHandler {

	/**
	 * Saves configuration data 
	 */
	public boolean handle(){
		
		// displayError also carries the success message; only the title tells the outcomes apart.
		if (AppConfig.getInstance().saveConfig())
			displayError("Success", "Configuration saved successfully");
		else
			displayError("Error", "Could not save configuration");

		return true;
	}

}
