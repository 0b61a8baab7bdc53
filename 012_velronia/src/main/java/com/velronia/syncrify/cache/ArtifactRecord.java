/*
 * Holds one artifact: a server path, a deeper folder name, the id it was last issued, its last
 * update time and the client that last changed it. Records expire after a configurable number of
 * minutes and can be written out as a small XML element. equals compares client, path and folder
 * with null treated as empty, while matches compares only path and folder.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.util.FormatUtil;

public class ArtifactRecord {    

    /**
     * Read once at class load from syncribox.artifact.staletime, defaulting to 10; a non-numeric
     * value makes parseInt throw and the class fails to initialize.
     */
    protected static final int STALE_TIME_MINUTES;
    
    static {
    	STALE_TIME_MINUTES = Integer.parseInt(System.getProperty("syncribox.artifact.staletime", "10"));
    }
    
    public ArtifactRecord(String serverPath, String deeperFolderName, long id, String origin) {
        this.serverPath = serverPath;
        this.deeperFolderName = deeperFolderName;
        // Creation counts as the first update, so the stale clock starts at once.
        this.lastUpdate = System.currentTimeMillis();
        this.id = id;
        this.clientId = origin;
    }

    /**
     * Leaves strings null and numbers zero; setters must supply serverPath and deeperFolderName
     * before matches is called, since it dereferences both.
     */
    public ArtifactRecord() {
        
    }
    
    @Override
	public boolean equals(Object obj) {
        if (obj instanceof ArtifactRecord) {
            ArtifactRecord ar = (ArtifactRecord) obj;
            // A null and an empty value compare equal; id and lastUpdate play no part.
            String path = serverPath == null ? "" : serverPath;
            String client = clientId == null ? "" : clientId;
            String folder = deeperFolderName == null ? "" : deeperFolderName;
            String otherPath = ar.serverPath == null ? "" : ar.serverPath;
            String otherClient = ar.clientId == null ? "" : ar.clientId;
            String otherFolder = ar.deeperFolderName == null ? "" : ar.deeperFolderName;

            if (client.equals(otherClient) && path.equals(otherPath) && folder.equals(otherFolder)) {
                return true;
            }
        }
        return false;       
    }
    
    @Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ID: ").append(id).append(", ClientID: ").append(clientId).append(" updated on: ").append(FormatUtil.formatTimestamp(this.lastUpdate));
        sb.append(", serverPath: [").append(this.serverPath).append("], deeperPath: [").append(this.deeperFolderName).append("]");
        return sb.toString();
    }
    
    //======================= GETTERS =========================

    public String getClientId() {
        return clientId;
    }
    
    public String getDeeperFolderName() {
        return this.deeperFolderName;
    }    

    public long getId() {
        return this.id;
    }

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    public String getServerPath() {
        return serverPath;
    }
    
    //======================= IS Routines =========================
    /**
     * Check to see if this record is stale. It is stale if its lastUpdate is older than 
     * STALE_TIME_MINUTES
     * 
     */
    public boolean isStale() {
        // With the default 10 minutes the cutoff is now minus 600000 ms: a record updated 11
        // minutes ago is stale, one updated 9 minutes ago is not.
        if (this.lastUpdate < System.currentTimeMillis() - 60000L * STALE_TIME_MINUTES) {
            return true;
        }
        return false;
    }

    /** 
     * Check to see if deeperPath and serverPath of this record match the 
     * given values
     * 
     */
    public boolean matches(String serverPath, String deeperFolder) {
        // Exact, case-sensitive comparison; addArtifact passes an already normalized folder.
        if (this.serverPath.equals(serverPath) && deeperFolderName.equals(deeperFolder)) {
            return true;
        }
        return false;
    }
    
    
    //====================== SETTERS =================================
    public void setClientId(String id) {
        this.clientId = id;
    }
    public void setDeeperFolderName (String deeperFolder) {
        this.deeperFolderName = deeperFolder;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }    
    
    /**
     * Convert this object to XML.
     * 
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        // Only id, server path and folder are written; the client and time are left out.
        sb.append("<SyncriBoxArtifact>").append("<Id>").append(this.id).append("</Id>");
        sb.append("<ServerPath>").append(escapeXml(this.serverPath)).append("</ServerPath>");
        sb.append("<DeeperFolderName>").append(escapeXml(this.deeperFolderName)).append("</DeeperFolderName>");
        sb.append("</SyncriBoxArtifact>");
        return sb.toString();
    }    

    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // & is replaced first so the entities added after it are not escaped again; e.g. 'a<b&c'
        // becomes 'a&lt;b&amp;c'. A null passes through, and StringBuilder appends it as the text
        // null.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    protected long id;
    protected String serverPath;
    protected String deeperFolderName;
    protected long lastUpdate;
    protected String clientId;
}
