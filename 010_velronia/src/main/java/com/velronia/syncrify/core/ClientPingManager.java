/*
 * Keeps one shared table of client ping entries keyed by client id. register adds or replaces
 * entries and getClient looks one up. listClients returns sorted summaries of live entries and, if
 * it meets any expired entry, runs a second pass that removes and logs every expired one, so
 * expired entries stay findable until then.
 */
package com.velronia.syncrify.core;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.ping.ClientPingEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class ClientPingManager {

	public static ClientPingManager getInstance() {
		if (instance == null) {
			instance = new ClientPingManager();
		}
		return instance;
	}
	
	
	// -------------------------
	// General Method(s)
	// -------------------------
	public final ClientPingEntry register(ClientPingEntry client) {
		// A repeat registration with the same id replaces the old entry, and that previous entry
		// is returned, or null if the id was new.
		return _clients.put(client.getClientId(), client);
	}
		
	
	/**
	 * Remove old entries from the _clients hashtable
	 */
	private void removeExpired() {
		
		// Populate the keys to be deleted. Delete these keys from the clients Hashtable
		Iterator iter = _clients.values().iterator();
		// Ids are gathered first and removed afterwards so the table is never changed while its
		// values are being iterated.
		List deleteList = new ArrayList();
		while (iter.hasNext()) {
			ClientPingEntry e = (ClientPingEntry)iter.next();
			if (e.isExpired()) {
				deleteList.add(e.getClientId());
			}
		}
		for (int i = 0; i < deleteList.size(); i++) {
			Object o = _clients.remove(deleteList.get(i));
			if(o!=null){
				LoggingFW.log(10000, "ClientPingManager", "Expiring " + ((ClientPingEntry)o).getDisplayName());
			}
		}
	}
	
	
	/**
	 * @return A sorted list of all registered clients that have not expired
	 */
	public final List listClients() {
		
		List retVal = new ArrayList(_clients.size());
		Collection values = _clients.values();
		Iterator iter = values.iterator();
		boolean hasExpired = false;
		while (iter.hasNext()) {
			ClientPingEntry e = (ClientPingEntry)iter.next();
			if (e.isExpired() == false) {
				retVal.add(e.getSummary());
			} else {
				hasExpired = true;
			}
		}
		// Summaries are sorted by their natural ordering, so all of them must be mutually
		// comparable.
		Collections.sort(retVal);
		
		// Cleanup runs only after the result is built, so it does not change the returned list.
		if (hasExpired) {
			removeExpired();
		}
		return retVal;
	}
	
	
	public final ClientPingEntry getClient(String cid) {
		return (ClientPingEntry)_clients.get(cid);
	}
	
	
	// "client id" -->ClientPingEntry
	private Hashtable<String, ClientPingEntry> _clients = new Hashtable<String, ClientPingEntry>();
	
	
	// ---------------------------
	// Instance Data Member(s)
	// ---------------------------
	private static ClientPingManager instance = null;
	
	
	// ----------------------------
	// Private Constructor
	// ----------------------------
	private ClientPingManager() {
	}
	
}
