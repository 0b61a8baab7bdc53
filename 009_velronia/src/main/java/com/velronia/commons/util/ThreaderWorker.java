/*
 * Runs one Threader task on its own thread and gives back its slot when done.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * Represents a unit of work to be executed by the threader.
 */
final class ThreaderWorker implements Runnable {
	
	private Threader threader;
	private final IndexedTask task;
	
	ThreaderWorker(Threader threader, IndexedTask task){
		this.threader = threader;
		this.task = task;
	}

	@Override
	public final void run() {
		// The name comes from the prefix and the index set in increaseCountMutex, for example T7.
		Thread.currentThread().setName(threader.threadNamePrefix + task.index);

		LoggingFW.log(LoggingFW.DEBUG, this, "Starting thread: " + Thread.currentThread().getName()); 
		
		try {
		
			threader.executor.handle(task);
			
		} catch (Throwable t){
			LoggingFW.log(LoggingFW.ERROR, this, "Threader error: " + t.getMessage(), t);
		}
		
		// This runs after any Throwable is caught, so a failing task still frees its slot. It
		// holds the lock because increaseCountMutex changes the same counter.
		synchronized (threader.lock){
			threader.activeCount--;
		}
		
		LoggingFW.log(LoggingFW.DEBUG, this, "Terminating thread: " + Thread.currentThread().getName()); 
		
	}

}
