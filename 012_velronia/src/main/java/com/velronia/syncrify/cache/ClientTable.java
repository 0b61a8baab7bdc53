package com.velronia.syncrify.cache;

import java.util.Hashtable;

/**
 * This class stores clients that have connected to us for SyncriBox artifacts.
 * 
 */
final class ClientTable {

    /**
	 * Map containing list of client machine and the corresponding IP address as well
	 * key: clientID + IP Address, value: last access time
	 * 
	 */
    Hashtable clients;    
    
    // The owning manager is not used
    ClientTable(ArtifactCacheManager manager) {
        this.clients = new Hashtable();
    }
}
