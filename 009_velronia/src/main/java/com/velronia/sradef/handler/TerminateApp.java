/*
 * Stops the application at once when the request comes from a loopback or 192.168. address,
 * showing a notice first; any other caller gets an error page.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.ShutdownManager;

public class TerminateApp extends AbstractPageHandler {

	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	public boolean handle(){
		
		String remoteAddr = request.getRemoteAddr();
		
		// This function can only be invoked from localhost or a 192.168.x.x address
		if (!remoteAddr.startsWith("127.0.0.1") && !remoteAddr.startsWith("192.168.") && !remoteAddr.startsWith("0:0:0:0:0:0:0:1")){
			displayError("Error", "You must issue this command from localhost");
		}
		else{
			displayError("Application Terminating", "A request for termination has been received from " +  request.getRemoteAddr() + ". Server is now terminating");
			ShutdownManager.getInstance().scheduleImmediateShutdown( request.getRemoteAddr() );
		}
		
		return true;

	}

}
