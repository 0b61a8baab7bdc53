package com.velronia.syncrify.clientadmin;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of clients that are currently being administered.
 */
public final class ManagedClientRegistry {

	private static ManagedClientRegistry instance = null;
	/**
	 * Keyed by client ID; holders not accessed for 30 minutes are swept in beginAdministration.
	 */
	private Map holders = new Hashtable(); // ClientID and a ManagedClientHolder object
	
	public static ManagedClientRegistry getInstance(){
		if(instance == null)
			instance = new ManagedClientRegistry();
		return instance;
	}

	public final ManagedClientHolder getHolder(String clientId){
		return (ManagedClientHolder)holders.get(clientId);
	}
	
	private ManagedClientRegistry(){}
	/**
	 * First, remove stale clients, then
	 * check whether the client has a holder. A holder awaiting approval is moved to in progress.
	 */
	public final boolean beginAdministration(String clientId, boolean isAdmin){
		
		// Remove stale, 30 minutes old clients from the list
		Iterator it = holders.keySet().iterator();
		// IDs are gathered before removal so the key iterator is not modified while it is walking.
		List staleIDs = new ArrayList();
		while(it.hasNext()){
			
			String cid = (String)it.next();
			
			ManagedClientHolder holder = (ManagedClientHolder)holders.get(cid);
			// 1800000 ms is 30 minutes; a holder last touched earlier than that is dropped.
			if(holder.getLastAccess() < (System.currentTimeMillis() - 1800000))
				staleIDs.add(cid);
		}
		for(Iterator iter = staleIDs.iterator(); iter.hasNext();){
			String clientID = (String)iter.next();
			holders.remove(clientID);
		}
		ManagedClientHolder holder = (ManagedClientHolder)holders.get(clientId);
		// False when no request created a holder, or when the sweep just removed it.
		if(holder == null) // A holder object was not created for it
			return false;
		// Only state 1 moves to 2, so a repeat call on a running session changes nothing and still
		// returns true.
		if(holder.getAdminState() == 1){
			holder.setAdminState(2);
			LoggingFW.log(LoggingFW.INFO, this, holder.getClientId() + " is now being administered");
		}
		
		return true;
	}
	
	/**
	 * Stores the response sent by the client.
	 */
	public final void setClientResponse(String clientId, String inJSON){
		ManagedClientHolder holder = (ManagedClientHolder)holders.get(clientId);
		if(holder != null)
			holder.setResponse(inJSON);
	}
	
	/**
	 * Checks whether this client can be administered or not. 
	 * @return 1 if a new holder was created, 0 if this ticket already holds the client, 2 if another ticket holds it
	 * 
	 */
	public final int requestAdministration(String clientId, String ticketNumber, boolean  canOverwrite){
		String ticketNumberToBeUsed = ticketNumber;
		// Always false, so the overwrite branch below never runs and a different ticket always
		// gets 2.
		boolean overwriteAllowed = false; // Existing holders are not overwritten, whatever canOverwrite says

		// There is no container object. This is the first time anyone Administered
		ManagedClientHolder holder = (ManagedClientHolder)holders.get(clientId);
		int rc = 0;
		if (holder == null) { 
			holder = new ManagedClientHolder(clientId);
			holder.setToken(ticketNumberToBeUsed);
			holder.setAdminState(1); // The state is given approval, but not yet in progress 
			holders.put(clientId, holder);
			rc = 1;
		}else if(holder.getToken().equals(ticketNumberToBeUsed))
			rc = 0;
		else if(overwriteAllowed){ // Assign it to this new request
			holder = new ManagedClientHolder(clientId);
			holder.setToken(ticketNumberToBeUsed);
			holder.setAdminState(1);
			holders.put(clientId, holder);
			rc = 1;
		}else // Nah! This is being used by someone else
			rc = 2;
		
		// Wait up to 5 minutes for the administration to start
		if(rc == 1){
			// The holder is fetched again from the map rather than reused.
			holder = (ManagedClientHolder)holders.get(clientId);
			if(holder != null){
				long expireTime = System.currentTimeMillis() + 300000;
				// Blocks the caller, checking every 500 ms, until state 2 or 300000 ms (5 minutes)
				// have passed; rc stays 1 either way, so a timeout is not reported to the caller.
				do{
					GenericUtils.sleep(500);
					
					if(holder.getAdminState() == 2){
						LoggingFW.log(LoggingFW.INFO, this, "Administration started for " + clientId);
						break;
					}
				}while(expireTime >= System.currentTimeMillis());
				
			}else
				LoggingFW.log(LoggingFW.ERROR, this, "Newly added ManagedClientHolder is null.");
		}else if (rc == 0)
			LoggingFW.log(LoggingFW.INFO, this, "Client is already being administered.");
		
		return rc;
	}
}
