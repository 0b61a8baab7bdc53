package com.velronia.syncrify.cache;

import java.util.List;
import java.util.Vector;

/**
 * This class stores list of artifacts
 * 
 */
final class ArtifactList {
    /**
     * A Vector is used, so single calls are synchronized, but iteration and compound steps are
     * not.
     */
    List artifacts;    

    // The owning manager is not used
    ArtifactList(ArtifactCacheManager manager) {
        this.artifacts = new Vector();
    }
}
