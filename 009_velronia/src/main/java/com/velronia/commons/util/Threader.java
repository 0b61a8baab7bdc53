package com.velronia.commons.util;

import com.velronia.commons.b.RequestHandler;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * Command Processor is responsible for processing an task by spawning 
 * a new thread.
 * 
 */
public final class Threader {
	
	int activeCount;
	private int maxThreads;
	String lock = "Mutex";
	RequestHandler executor;

	String threadNamePrefix = "T";
	private int threadCounter;
	
	public Threader(RequestHandler executor, int maxThreads) throws InvalidInputException {
		if (maxThreads < 0)
			throw new InvalidInputException("Max threads cannot be a negative value.");
		
		this.executor = executor;
		this.maxThreads = maxThreads;
		activeCount = 0;
		threadCounter = 0;
	}

	
	/**
	 * This method will block if the number of active threads exceed the max thread count. 
	 * The calling of this method will be blocked until resources are available for an 
	 * independent thread.  
	 * 
	 * @param task The task to be associated with the thread. 
	 */
	public final void execute(IndexedTask task){
		
		// A maxThreads of 0 runs the task synchronously on the caller's thread.
		if (maxThreads == 0){
			executor.handle(task);
			return;
		}
		
		// The check is polled outside the lock, and only execute's own caller increments the
		// count. Concurrent callers could overshoot maxThreads.
		while (activeCount >= maxThreads){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}

		increaseCountMutex(task);

		Runnable r = new ThreaderWorker(this, task);
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Increments the active and total thread counters and assigns the task its index.
	 */
	private final void increaseCountMutex(IndexedTask task) {
		synchronized (lock){
			activeCount++;
			threadCounter++;
			// The index is unique and increasing per Threader, starting at 1. Workers use it to
			// name their threads.
			task.setIndex(threadCounter);
		}
	}
	
	/**
	 * Returns once the threader has no more active threads, or gives up after five days.
	 * @param timeoutThresholdMillis Not used; the wait is limited to five days. 
	 */
	public final void waitForCompletion(long timeoutThresholdMillis){
		
		long startTimeMillis = System.currentTimeMillis();
		
		while (activeCount > 0){

			//------------------------------//
			// SLEEP FOR WAITING INTERVAL
			//------------------------------//				
			try { 
				
				Thread.sleep(500);
				
				// 432000000 ms is five days. timeoutThresholdMillis is never read.
				if (System.currentTimeMillis() > (startTimeMillis + 432000000L)){
					LoggingFW.log(LoggingFW.WARN, this, "Waited for " + GenericUtils.formatDuration(432000000L) + ". The threader is giving up now.");
					return;
				}
				
			} catch (InterruptedException e) {
			}
			
		}
	}
	
	
	

	
	

}
