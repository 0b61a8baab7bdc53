/*
 * Keeps an in-memory, per-user record of changed server folders (artifacts) and of the client
 * machines that poll for them. addArtifact adds or refreshes a record under the lower-cased uid
 * and stamps it with the next value of a shared counter. fetchArtifacts first records the caller
 * as a client, then returns records whose id is above the caller's last seen id, skipping the
 * caller's own changes and purging stale ones. Client entries carry a last-access time and are
 * swept after five minutes of silence, at most once a minute. A single shared instance is reached
 * through getInstance.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.util.FormatUtil;
import util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.SyncriBoxArtifactBean;
import com.velronia.syncrify.bean.SyncriBoxClientBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages SyncriBox artifacts per user, along with the clients that fetch them.
 * 
 */
public final class ArtifactCacheManager {

    private static ArtifactCacheManager instance = null;
    /**
     * Id counter: each add or refresh increments it under lock, so a client can ask for everything
     * after the last id it saw.
     */
    private long lastId;
    /**
     * Maps lower-cased uid to an ArtifactList holding ArtifactRecord entries.
     */
    private Hashtable artifactsByUid;
    /**
     * Maps uid exactly as passed to fetchArtifacts, not lower-cased, to a ClientTable of client
     * key to last access time.
     */
    private Hashtable clientsByUid;
    /**
     * Monitor for id assignment and for the fetch-and-purge pass.
     */
    private String lock;
    /**
     * While true, addArtifact discards incoming changes; fetches still serve existing records.
     */
    private boolean paused;
    /**
     * Time in ms of the last client sweep; it starts at 0, so the first recordClient call sweeps.
     */
    private long lastCleanup;

    public static ArtifactCacheManager getInstance() {        
        if (instance == null) {
            instance = new ArtifactCacheManager();            
        }
        return instance;
    }
    
    private ArtifactCacheManager() {
        this.artifactsByUid = new Hashtable();
        this.clientsByUid = new Hashtable();
        this.lastId = 0;
        this.lock = "TheMutex";
    }
    
    /**
     * Add another change notice and issue new id to this change notice 
     * 
     * If change notice for same user exist (with same serverPath and deeperfolder), then update the existing record.
     * 
     */
    public final void addArtifact(String uid, String serverPath, String deeperPath, String clientId) {
        if (this.paused) {
            return;
        }
        // The normalized folder is both what is compared against existing records and what gets
        // stored, so later matches compare like with like.
        String newDeeperFolderName = FormatUtil.normalizePath(deeperPath);
        
        // Lower-casing makes 'ABC' and 'abc' share one list; a null uid throws
        // NullPointerException here.
        ArtifactList artifactList = (ArtifactList) artifactsByUid.get(uid.toLowerCase());
        if (artifactList == null) {
            // No entry exists for this user yet. Create such entry. 
            artifactList = new ArtifactList(this);
            artifactsByUid.put(uid.toLowerCase(), artifactList);
        }
        

        // First check if there is entry for deeperPath + serverPath combination already exit
        for (Iterator iterator = artifactList.artifacts.iterator(); iterator.hasNext();) {
            ArtifactRecord  changeNotice = (ArtifactRecord) iterator.next();
            // A match needs an equal serverPath and normalized folder; clientId is ignored, so a
            // change from another client takes over the record.
            if (changeNotice.matches(serverPath, newDeeperFolderName)) {
                // Well, there is already a record matching serverPath + deeperpath for this user. Reuse this
                // entry 
                changeNotice.setLastUpdate(System.currentTimeMillis());
                changeNotice.setClientId(clientId);
                
                // A fresh id makes the reused record new again for every client below it; e.g.
                // with lastId 7 it becomes 8, and a client that last saw 7 receives it again.
                synchronized (lock) {
                    lastId++;
                    changeNotice.setId(lastId);
                }
                if (LoggingFW.isDebugEnabled("SyncriBoxManager")) {
                	LoggingFW.log(LoggingFW.DEBUG, "SyncriBoxManager", "Updating artifact #: " 
                		+ lastId +". UID = " + uid + ", ServerPath = " + serverPath + ", deeperFolder = " + newDeeperFolderName
                		+ ", clientID: " + clientId);
                }
                return;
            }            
        }
        
        // No match: the new record takes the next id, e.g. 9 after 8, and is appended.
        synchronized (lock) {
            lastId++;
            ArtifactRecord changeNotice = new ArtifactRecord(serverPath, newDeeperFolderName, lastId, clientId);
            artifactList.artifacts.add(changeNotice);
            if (LoggingFW.isDebugEnabled("SyncriBoxManager")) {
            	LoggingFW.log(LoggingFW.DEBUG, "SyncriBoxManager", "Adding artifact #: " 
            		+ lastId +". UID = " + uid + ", ServerPath = " + serverPath + ", deeperFolder = " + newDeeperFolderName
            		+ ", clientID: " + clientId);
            }
        }        
    }

    /**
     * Builds one bean per client key across all users, splitting each key on '|' into client id
     * (token 0) and IP address (token 1) as recordClient joined them.
     */
    public final List listClients() {
        List result = new ArrayList();
        for (Enumeration e = clientsByUid.keys(); e.hasMoreElements(); ) {
            String uid = (String) e.nextElement();
            ClientTable vector = (ClientTable) clientsByUid.get(uid);
            for (Enumeration ie = vector.clients.keys(); ie.hasMoreElements();) {
                String clientId = (String) ie.nextElement();
                Long updateTime = (Long) vector.clients.get(clientId);
                
                SyncriBoxClientBean client = new SyncriBoxClientBean();
                Tokenizer tokens = new Tokenizer(clientId, "|");
                client.setClientId(tokens.getToken(0));
                client.setIpAddress(tokens.getToken(1));
                client.setLastAccessedOn(updateTime);
                client.setUid(uid);
                result.add(client);
            }
        }
        Collections.sort(result);
        return result;
    }
    
    /**
     * Return list of artifacts belonging to requested uid. If uid is null, then return all artifacts
     * belonging to everybody.
     * 
     */
    public final List listArtifacts(String uid) {
        List result = new ArrayList();
        for (Enumeration e = artifactsByUid.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // Keys are stored lower-cased, so a case-insensitive compare lets 'ABC' find the list
            // under 'abc'.
            if (uid != null && !uid.equalsIgnoreCase(key)) {
                continue;
            }

            ArtifactList artifactList = (ArtifactList) artifactsByUid.get(key);
            for (Iterator iter = artifactList.artifacts.iterator(); iter.hasNext();) {
                ArtifactRecord cn = (ArtifactRecord) iter.next();
                // Stale records still appear here, since only fetchArtifacts purges them.
                result.add(new SyncriBoxArtifactBean(cn, key));
            }
        }
        Collections.sort(result);
        return result;
    }
    
    /**
     * Return the sorted list of uids that have artifacts
     * 
     */
    public final List listUids() {
        ArrayList list = new ArrayList();
        // A user's key remains after all its records are purged, because purging empties the list
        // but never removes it.
        list.addAll(artifactsByUid.keySet());
        Collections.sort(list);
        return list;
    }
    
    /**
     * Get the id of last change notice record
     * 
     */
    public final long getLastId() {
        return this.lastId;
    }
    
    /**
     * Return artifacts from recent time as indicated by lastID. 
     * 
     * @param clientId clientId of machine requesting artifacts since last time. We are not going to return 
     * artifacts from this machine
     * 
     */
    public final List fetchArtifacts(String uid, long lastId, String clientId, String ipAddress) {
        // The caller is recorded before anything else, so a user with no artifacts still appears
        // in listClients.
        this.recordClient(uid, clientId, ipAddress);
        
        List recentArtifacts = new ArrayList();
        
        if (LoggingFW.isDebugEnabled("SyncriBoxManager")) {
        	LoggingFW.log(LoggingFW.DEBUG, "SyncriBoxManager", 
        			"Fetching artifacts for " + uid + ", lastID: " + lastId + ", clientID: " + clientId);
        }
        
        ArtifactList artifacts = (ArtifactList) artifactsByUid.get(uid.toLowerCase());
        if (artifacts == null) {
            return recentArtifacts;
        } else {
            // The scan and purge run under the same lock addArtifact holds while appending a new
            // record.
            synchronized (lock) {
            List stales = new ArrayList();
            for (int i = 0; i < artifacts.artifacts.size(); i++) {
                ArtifactRecord artifact = (ArtifactRecord) artifacts.artifacts.get(i);

                // This check comes before the stale check, so a stale record last set by this
                // client is neither returned nor purged on this call.
                if (clientId != null && !clientId.isEmpty() && clientId.equals(artifact.getClientId())) {
                    // Do not give artifacts updated from this client
                    continue;
                }
                
                if (artifact.isStale()) {
                    // Well, this artifact is stale. Remember its index and skip it
                    stales.add(Integer.valueOf(i));
                    continue;
                } 
                
                // e.g. with lastId 5, records with ids 6 and 9 are returned and id 5 is not.
                if (artifact.getId() > lastId) {
                    // Found a new artifact, add to our list
                    recentArtifacts.add(artifact);
                    if (LoggingFW.isDebugEnabled("SyncriBoxManager")) {
                    	LoggingFW.log(LoggingFW.DEBUG, "SyncriBoxManager", "An artifact " + artifact.toString());
                    }
                }
            }

            // Purge all stale artifacts from this list, highest index first
            for (int i = stales.size() - 1; i >= 0; i--) {
                // Descending order keeps lower saved indexes valid: stales [1, 3] removes 3 then
                // 1, whereas removing 1 first would shift the record at 3 to 2.
                artifacts.artifacts.remove(((Integer) stales.get(i)).intValue());
            }
            
            if (LoggingFW.isDebugEnabled("SyncriBoxManager")) {
            	LoggingFW.log(LoggingFW.DEBUG, "SyncriBoxManager", 
            			"Total artifacts: " + recentArtifacts.size() + ", total stale: " + stales.size());
            }
            
            // The list holds the stored records themselves, so a later addArtifact refresh changes
            // what the caller sees.
            return recentArtifacts;
            }
        }
    }
    
    public final boolean isPaused() {
        return paused;
    }

    public final void togglePaused() {
        this.paused = !this.paused;
    }
    
    /**
     * Synchronized on the manager rather than on lock, so client recording and sweeps run one at a
     * time.
     */
    private synchronized void recordClient(String uid, String clientId, String ipAddress) {
        ClientTable table = (ClientTable) clientsByUid.get(uid);
        if (table == null) {
            table = new ClientTable(this);
            clientsByUid.put(uid, table);
        }
        
        // One machine id seen from two IP addresses gives two entries; the value is the access
        // time in ms.
        table.clients.put(clientId + "|" + ipAddress, System.currentTimeMillis());
        this.purgeStaleClients();
    }

    private void purgeStaleClients() {
        // e.g. after a sweep at time T, calls before T+60000 skip it.
        if (lastCleanup < System.currentTimeMillis() - 60000) {
            // Clean up at most once a minute
            List staleUsers = new ArrayList();
            for (Enumeration e = clientsByUid.keys(); e.hasMoreElements(); ) {
                String uid = (String) e.nextElement();
                ClientTable table = (ClientTable) clientsByUid.get(uid);
                // Keys are collected first and removed afterwards, so the table is not changed
                // while its keys are enumerated.
                List stales = new ArrayList();
                for (Enumeration ie = table.clients.keys(); ie.hasMoreElements();) {
                    String clientId = (String) ie.nextElement();
                    Long lastAccess = (Long) table.clients.get(clientId);
                    if (lastAccess < System.currentTimeMillis() - 300000) {
                        // Last access more than 5 min
                        stales.add(clientId);
                    }
                }
                for (Iterator iter = stales.iterator(); iter.hasNext();) {
                    String clientId = (String) iter.next();
                    table.clients.remove(clientId);
                    LoggingFW.log(LoggingFW.DEBUG, "SyncriBoxManager", "Remove one machine: " + clientId + ", user: " + uid);
                }
                // A user left with no clients is dropped entirely, once the outer enumeration has
                // finished.
                if (table.clients.isEmpty()) {
                    staleUsers.add(uid);
                }
            }
            for (Iterator iter = staleUsers.iterator(); iter.hasNext();) {
                String stale = (String) iter.next();
                LoggingFW.log(LoggingFW.DEBUG, "SyncriBoxManager", stale + " is not longer connecting for SyncriBox");
                clientsByUid.remove(stale);
            }
            this.lastCleanup = System.currentTimeMillis();
        }
    }

}
