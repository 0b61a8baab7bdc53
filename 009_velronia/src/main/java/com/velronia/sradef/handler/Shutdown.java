/*
 * Lets a web request halt or reboot the host machine, but only when the allowShutdown setting is
 * true. Parameter t chooses the action: "h" halts, "r" reboots, and any other or missing value
 * shows an error page. The command runs as a detached process through ProcessRunner, and the page
 * reports only whether that process could be started.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

public class Shutdown extends AbstractPageHandler {

	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	public boolean handle(){
		
		boolean resp;
		String type = request.getParameter("t");
		
		// Checked before t is acted on, so when the setting is off no command runs, whatever t
		// holds.
		if (AppConfig.getInstance().getBooleanValue("allowShutdown") == false){
			displayError("Error", "System shutdown is not enabled");
			return true;
		}
		
		if (type != null && type.equals("h")){
			LoggingFW.log(LoggingFW.INFO, this, "Halt request received from " + request.getRemoteAddr());
			if ((resp = sendSystemCommand(false)) == true)
				displayError("Information", "Shutdown request sent successfully");
			else
				displayError("Error", "Unable to send a shutdown request");
			
		}
		else if (type != null && type.equals("r")){
			LoggingFW.log(LoggingFW.INFO, this, "Reboot request received from " + request.getRemoteAddr());
			if ((resp = sendSystemCommand(true)) == true)
				displayError("Information", "Restart request sent successfully");
			else
				displayError("Error", "Unable to send a restart request");
		}
		else{
			displayError("Error", "Restart type is missing");
		}
		
		// Every path past the setting check returns false, unlike the true returned when shutdown
		// is disabled.
		return false;
		
	} // handle();
	
	/**
	 * Builds a one-element command array, "reboot" when restartMode is true and "halt" otherwise,
	 * and returns whatever startDetached reports.
	 */
	private static boolean sendSystemCommand(boolean restartMode){
	    
	       ProcessRunner pr = new ProcessRunner();
	       String [] commands = new String [1];
	       
	       if (restartMode)
	    	   commands[0] = "reboot";
	       else
	    	   commands[0] = "halt";
	       
	       return pr.startDetached(commands, null);
	}
}
