package com.velronia.syncrify.clientadmin;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.ping.ClientPingData;
import com.velronia.syncrify.ping.FileSnapshot;
import com.velronia.syncrify.server.AdminRequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps a track of all the active and available clients
 */
public final class ClientPingManager {

	/**
	 * Keyed by client PK; Hashtable synchronizes single calls, but the check-then-act sequences
	 * below are not atomic.
	 */
	private Hashtable clients = new Hashtable(); // Client PK to instance of AdminRequestHandler

	private static ClientPingManager instance = null;

	/**
	 * Lazy creation is unsynchronized, so two first callers on different threads could each build
	 * an instance.
	 */
	public static ClientPingManager getInstance() {
		if(instance == null)
			instance = new ClientPingManager();
		return instance;
	}
	private ClientPingManager() {}

	/** Replaces an existing handler registered under the same client PK and returns the old one */
	public final AdminRequestHandler register(AdminRequestHandler	obj) {
		return (AdminRequestHandler)clients.put(obj.getClientPK(), obj);
	}

	/**
	 * Stale keys are collected first and removed afterwards, so the values iterator is never
	 * disturbed by a removal mid-walk.
	 */
	private void expireIdleClients() {
		Iterator it = clients.values().iterator();
		List clientsToBeExpired = new ArrayList();
		while(it.hasNext()) {
			AdminRequestHandler rh = (AdminRequestHandler)it.next();
			if(rh.isStale())
				clientsToBeExpired.add(rh.getClientPK());
		}
		for (int i = 0; i < clientsToBeExpired.size(); i++) {
			// Null when another thread already removed or replaced the entry; then nothing is
			// logged.
			AdminRequestHandler reqHandler = (AdminRequestHandler)clients.remove(clientsToBeExpired.get(i));
			if(reqHandler != null)
				LoggingFW.log(LoggingFW.DEBUG, "ClientPingManager", "Expiring " + reqHandler.getHostName());
		}

	}

	/** Returns a sorted list of beans for the clients that are not stale */
	public final List listClients() {
		// Stale handlers are skipped here, so the list can be shorter than the map.
		List lst = new ArrayList(clients.size());
		boolean removeExpiredNodes = false;
		for (Iterator iter = clients.values().iterator(); iter.hasNext();) {
			AdminRequestHandler  obj = (AdminRequestHandler)iter.next();
			if(obj.isStale())
				removeExpiredNodes = true;
			else
				lst.add(obj.toBean());
		}
		Collections.sort(lst);
		// Expiry runs only after the list is built, and only when at least one stale handler was
		// seen.
		if(removeExpiredNodes)
			expireIdleClients();
		return (lst);
	}

	public final AdminRequestHandler getClient(String clientId) {
		return (AdminRequestHandler)clients.get(clientId);
	}

	/**
	 * Interrupts a client sitting in sleep.
	 */
	public final void interruptClient(String inPK){
		String clientPK = inPK;
		AdminRequestHandler reqHandler = getClient(clientPK);
		if(reqHandler != null){
			Thread clientThread = reqHandler.getThread();
			if(clientThread != null)
				clientThread.interrupt();
		}
	}
	public final List requestFileList(String inClientPK, String inPath, int inDepth) throws VelroniaException {
		String clientPK	 = inClientPK;
		// The requested path travels to the client serialized as a FileSnapshot.
		FileSnapshot fsd = new FileSnapshot(new File(inPath));
		String strList = sendRequest(clientPK, 100003, fsd.serialize());

		// Parse each line of the response into a FileSnapshot
		LineNumberReader lnr = new LineNumberReader(new StringReader(strList));
		String line;
		List snapshots = new ArrayList();
		try {
			// Lines that fail to parse are logged and dropped, so a partly bad reply still yields
			// the good entries; a read error returns whatever was parsed so far.
			while((line = lnr.readLine()) != null) {
				try {
					fsd = new FileSnapshot(line);
					snapshots.add(fsd);
				} catch (InvalidInputException e1) {
					LoggingFW.log(LoggingFW.ERROR, this, "Invalid file name sent from client in CPM. " + line);
				}
			}
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable read data sent from the client in CPM. " + e.getMessage()); 
		}

		return snapshots;
	}

	// Asks the client for its information
	public final String requestClientInfo(String inClientPK) throws VelroniaException{
		String clientPK	= inClientPK;

		return sendRequest(clientPK, 100002, "");
	}

	/**
	 * Sends a request to the client.
	 * @param inClientPK
	 * @param inCommand	for the client
	 * @param inPayLoad
	 * @return	the response back from the client as String
	 * @throws VelroniaException
	 */
	private String sendRequest(String inClientPK, int inCommand, String inPayLoad) throws VelroniaException{
		// The handler is used as ClientPingData here, and its return code and payload carry the
		// command to the client.
		ClientPingData item	= getClient(inClientPK);
		if(item == null)
			throw new VelroniaException("Unable to get a remotely administered client", 1);
		
		item.setReturnCode(inCommand);
		item.setPayload(inPayLoad);
		ManagedClientRegistry mcr = ManagedClientRegistry.getInstance();
		ManagedClientHolder holder = mcr.getHolder(inClientPK);
		if(holder == null){
			throw new VelroniaException("Unable to locate an administered client", 2);
		}
		// Refreshing last access keeps the registry's 30-minute stale sweep from dropping this
		// holder while the request waits.
		holder.setLastAccess(System.currentTimeMillis());
		// The response is cleared before waking the client so that an answer left over from an
		// earlier request is not returned for this one.
		holder.setResponse(null); // Initialize now
		interruptClient(inClientPK); // Interrupt the sleeping client and make it wake up

		// Now we will sleep to wait for the data to be populated. Wait for 5 minutes
		// We will check every 500 milliseconds
		long expireTime = System.currentTimeMillis() + 300000;
		// Polls every 500 ms for up to 300000 ms (5 minutes), about 600 checks; the loop sleeps
		// before its first check, so even a ready answer costs at least 500 ms.
		do{
			GenericUtils.sleep(500);
			String response = holder.getResponse(); 
			if(response != null)
				return response;
		}while(expireTime >= System.currentTimeMillis());
		
		// Reached only when no response arrived before the deadline.
		throw new VelroniaException("Timed out while waiting for client response", 3);
		
	} 
}
