package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.syncrify.cache.ClientRegistry;
import com.velronia.syncrify.cache.LicenseChecker;

/**
 * Handles client calls: st=p registers a host, and anything else answers a license check with a
 * numeric code.
 */
public class Click extends AbstractPageHandler {
	
	 /**
	  * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	  */
	@Override
	public boolean handle() {
		String subtype = request.getParameter("st");
		String hostname = (String) request.getParameter("hn");
		String str = request.getParameter("cbuild");
		String clientId = (String)request.getParameter("cid");
		
		String nic = (String)request.getParameter("nic");
		if ( nic == null){
		    nic = "-";
		}
		int clientBuild;	
		// A missing, blank or unparsable build falls back to 452, which gets the older "Ok" reply.
		if ( str == null || str.trim().length() == 0){
			clientBuild = 452;		// build assumed when the client sends none
		}else{
			try{
				clientBuild = Integer.parseInt(str);
			}catch (Throwable e1){
				LoggingFW.log( LoggingFW.ERROR, this, "Invalid build number sent from client. " + str);
				clientBuild = 452; 
			}
		}
		
		if (subtype != null && subtype.equals("p")) {
			// Register the client
			if ( hostname != null && hostname.trim().length() != 0){
				// The current time in milliseconds is the session value stored with the host.
				long session = System.currentTimeMillis();
				LoggingFW.log( LoggingFW.INFO, this, "Adding " + hostname);
				
				ClientRegistry.getInstance().register(
						hostname, 
				        String.valueOf(session), 
				        nic);
				
				if (clientBuild >= 453) {
					// Clients from build 453 on expect the session in the reply
					displayText("Ok-"+ session);
				}else{
					displayText("Ok");
				}
			}else{
	            LoggingFW.log( LoggingFW.ERROR, this, "Could not register client. Host name is blank.");
				displayText("Error");
			}
		} else {
			// Check whether this client computer may use the license
			String clientId2Use = (String)clientId; 
			LicenseChecker lc = new LicenseChecker();
			if ( lc.isFullLicense()){
				if (hostname == null || hostname.length() == 0 ){
					// No host name sent
					displayText("0");
				}else{
				
					// Should we use the client ID?
					boolean b = AppConfig.getInstance().getBooleanValue("UseClientIDForLic");
					// Without UseClientIDForLic the client ID is dropped, and the lookup uses only
					// the host name and nic.
					if ( !b){
						clientId2Use = null;
					}
					
				    // An already registered computer is allowed
					if ( ClientRegistry.getInstance().isRegistered(hostname, clientId2Use, nic) == true){	
						displayText("2");
					}else{
					    // A new computer: compare the registered count with the license limit
						int clientCount = ClientRegistry.getInstance().getClientCount();
						// A count equal to the limit already refuses; for example, 5 registered
						// with a limit of 5 yields "4".
						if ( clientCount >= new LicenseChecker().getMaxClients()){
							displayText("4");
						}else{
							displayText("3");
						}					
					}
				}
			}else{
				// No full license
				displayText("1");
			}
		}
		return true;
	}
}
