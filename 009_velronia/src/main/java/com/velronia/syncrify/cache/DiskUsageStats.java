/*
 * Holds one profile's values read from its meta file by DiskUsageCalculator.readMetaFile: cached
 * disk size, last access time and encrypted flag.
 */
package com.velronia.syncrify.cache;

public final class DiskUsageStats {
	private long diskSize;
	private long lastAccess;
	private boolean encrypted;
	/**
	 * Set true only after every value parsed; stays false on read or number errors, and
	 * computeDiskUsage then skips these stats.
	 */
	private boolean loaded;
	
	public DiskUsageStats(){
		
	}
	
	public final long getDiskSize() {
		return diskSize;
	}

	public final long getLastAccess() {
		return lastAccess;
	}

	public final boolean isEncrypted() {
		return encrypted;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	public final void setDiskSize(long diskSize) {
		this.diskSize = diskSize;
	}

	public final void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public final void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	public final void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

}
