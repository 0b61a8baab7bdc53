package com.velronia.syncrify.client.prepost;

import com.velronia.syncrify.client.plugin.ClientSettingsBase;

/**
 * Settings for one script run before or after a backup or restore task. Friendly name and enabled
 * state come from the base class.
 */
public final class PrePostSettings extends ClientSettingsBase {
	private String scriptPath;
	/**
	 * Stored as the combo box index in the dialog, so the order 0, 1, 2 must match the order of
	 * the items added there.
	 */
	private int direction;		//Client to server 	-> 0
								//Two way 			-> 1
								//Server to client 	-> 2
	
	private boolean				preScript; 			// true 	-> run before backup or restore task
													// false 	-> run after backup or restore task
	private String logPath;

	public final int getDirection() {
		return direction;
	}

	public final String getLogPath() {
		return logPath;
	}

	public final String getScriptPath() {
		return scriptPath;
	}
	
	public final boolean isPreScript() {
		return preScript;
	}
	

	public final void setDirection(int direction) {
		this.direction = direction;
	}

	public final void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	public final void setPreScript(boolean preScript) {
		this.preScript = preScript;
	}

	public final void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath; 
	}

}
