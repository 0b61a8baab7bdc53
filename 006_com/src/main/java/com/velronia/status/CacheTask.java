package com.velronia.status;

/**
 * <P>This class clears the cache.
 */
final class CacheTask implements Runnable {

	private CacheManager					cacheMgr;
	
	//	________________________________________________________ CacheTask(CacheManager client)
	CacheTask(CacheManager client) {
		
		this.cacheMgr = client;
	}//End: CacheTask(CacheManager client)

	//	____________________________________________________________________________________ run ()
	/**
	 * Clears the cache
	 */
	public final void run() {
		// Runs on whichever thread executes this task; each run clears the cache again.
		cacheMgr.clearCache();
	}
}
