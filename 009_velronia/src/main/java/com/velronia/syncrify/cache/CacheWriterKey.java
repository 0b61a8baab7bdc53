/*
 * Key for the map of open cache writers. Two keys are equal when both the job id and the folder
 * path match, so each job and profile pair reuses one writer. Timestamped entries use the negated
 * job id.
 */
package com.velronia.syncrify.cache;

final class CacheWriterKey {
    int jobId;
    private String folderPath;

    CacheWriterKey( ServerSideFolderCache cache, int jobId, String path) {
        this.jobId = jobId;
        this.folderPath = path;
    }
    
    public final boolean equals( Object obj) {
        if( obj instanceof CacheWriterKey) {
            CacheWriterKey cwKey = (CacheWriterKey) obj;
            if( cwKey.jobId == this.jobId && cwKey.folderPath.equals( this.folderPath)) {
                return true;
            }
            return false;
        }
        
        return false;
    }

    public int hashCode() {
        // Built from the toString text, so equal keys hash alike.
        return (jobId + "_" + folderPath).hashCode();
    }

    public String toString() {
        return jobId + "_" + folderPath;
    }
}
