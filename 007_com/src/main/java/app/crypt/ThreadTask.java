/*
 * Body of each thread that CustomThreader starts: it names the thread, runs the processor, then
 * frees its slot in activeCount.
 */
package app.crypt;

import logging.Logger;

final class ThreadTask implements Runnable {
	private CustomThreader owner;
	private final WorkItem workItem;
	
	ThreadTask(CustomThreader owner, WorkItem workItem) {
		this.owner = owner;
		this.workItem = workItem;
	}
	
	public final void run() {
		Thread.currentThread().setName(this.owner.threadNamePrefix + workItem.iterationNumber);
		Logger.log(Logger.DEBUG, "CustomSyncrifyThreader", "Starting thread: " + Thread.currentThread().getName() );

		// Catching Throwable lets the decrement below run even when processing fails, so execute
		// and waitForCompletion stop waiting on this thread.
		try { owner.processor.onThreadResult(workItem); } 
		catch (Throwable t) { 
			Logger.log(Logger.ERROR, this, "Threader error: " +
					t.getMessage(), t );
		} 
		
		synchronized(owner.lock) {
			owner.activeCount--;	// don't overthread
		}
		
		Logger.log(Logger.DEBUG, "CustomSyncrifyThreader", "Terminating thread: " + 
				Thread.currentThread().getName() );
	}
}
