/*
 * Runnable that deletes cache files anywhere under the cache root whose leading timestamp is older
 * than the stale limit.
 */
package com.velronia.syncrify.cache;

import com.velronia.sradef.config.AppConfig;

/** 
 * Deletes stale server side folder cache files
 */
final class CacheCleanupTask implements Runnable {

    private ServerSideFolderCache cacheManager;
    CacheCleanupTask( ServerSideFolderCache cacheManager) {
        this.cacheManager = cacheManager;
    }
    
    @Override
    public final void run() {
        // Adds ten days of grace, so the default of 30 gives 40 days.
        int MAX_DAYS = AppConfig.getInstance().getIntValue( "SSFolderCacheStaleDays", 30) + 10;
        cacheManager.deleteOldFiles( MAX_DAYS, ServerSideFolderCache.getCacheFolder( null, null, null));
        
    }

}
