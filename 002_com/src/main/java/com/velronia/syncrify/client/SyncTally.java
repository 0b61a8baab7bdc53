/*
 * Tallies successes and failures of items, with count -1 meaning nothing has been recorded yet;
 * each record call turns -1 into 0 before counting. mergeFrom adds a nested tally only when it has
 * a count, and allSucceeded holds when there are no failures and successes equal count.
 */
package com.velronia.syncrify.client;

public final class SyncTally {
	private int 
		failures, 
		successes,
		count;
	   
    private StringBuffer 
    	error = new StringBuffer(); 
    
    public SyncTally () {
    	failures = 0; 
    	successes = 0;
    	count = -1;
    }
    
    /**
     * Starts with one failure already counted, so count is 0 while failures is 1 and allSucceeded
     * is false.
     */
    public SyncTally ( final int failure ) {
       	failures = 1; 
    	successes = 0;
    	count = 0;
    }
    
    public void mergeFrom ( final SyncTally deeperHolder ) {
        if ( deeperHolder.count == -1 ) return;
        if ( this.count == -1 ) this.count = 0;
        this.count += deeperHolder.count;
        this.failures += deeperHolder.failures;
        this.successes += deeperHolder.successes;
    }
    
    public boolean hasCount(){
    	if ( count >= 0 ) return true;
    	return false;
    }
    
    public final int getSuccesses() {
    	return successes;
    }
    
    public final int getCount() {
    	return count;
    }
    
    public final void recordItem() {
    	if ( count < 0 ) count = 0;
    	count ++;
    	successes ++;
    }
    
    public final void recordEntry(){
    	if ( count < 0 ) count = 0;
    	count ++;
    	successes ++;
    }

    public final void recordFailure(){
    	if ( count < 0 ) count = 0;
    	count ++;
    	failures ++;
    }
    
    public final boolean allSucceeded() {
    	if ( failures == 0 && successes == count ) return true;
    	return false;
    }
    
}
