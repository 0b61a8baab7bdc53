package com.velronia.syncrify.client;

/**
 * A counter that keeps track of a sync activity
 */
public final class SyncCounter {

	private StringBuffer log = new StringBuffer();
	private int	failures = 0;
	private int	total 	 = 0;
	/**
	 * -1 marks a counter that was never used; isActive and add rely on this sentinel.
	 */
	private int	count 	 = -1;
	
	public SyncCounter() {}
	
	/**
	 * Creates a counter that is marked as a failure 
	 */
	public SyncCounter( int type ) {
		failures = 1;
		total = 0;
		count = 0;
	}

	/**
	 * Adds another sync counter to this sync counter
	 */
	public final void add( SyncCounter sc ) {

		// An unused counter contributes nothing, so its failures and total are not added either.
		if ( sc.count == -1 ) {
			// Ignore, the given counter was never used
			return;
		}
		
		if ( this.count == -1 ) {
			// This counter wasn't used, reset it
			this.count = 0;
		}
		this.count += sc.count;
		this.failures += sc.failures;
		this.total += sc.total;
	}
	
	/**
	 * Returns <code>true</code> if this counter has been used, i.e. an entry
	 * was recorded or a used counter was added to it.
	 */
	public final boolean isActive() {
		if ( count >= 0 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gets if a folder 's sync operation was successful or not 
	 */
	public final boolean isClean() {
		// Clean needs no failures and every handled entry counted as synced; an unused counter has
		// total 0 and count -1, so it is not clean.
		if ( failures == 0 && total == count ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns total number of entries synced in this counter
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * Returns total number of entries this sync counter dealt with
	 */
	public final int getTotal() {
		return total;
	}

	/**
	 * Increments the success count and the total, initializing the counter
	 * if it was not used yet
	 */
	public final void incrementCount() {
		if ( count < 0 ) {
			count = 0;
		}
		count++;
		total++;
	}
	
	/**
	 * Increments the total only, for an entry that was not synced, initializing
	 * the counter if it was not used yet
	 */
	public final void incrementTotal() {
		if ( count < 0 ) {
			count = 0;
		}
		total++;
	}
	
} // class
