package app.crypt;

import processing.WorkProcessor;
import com.velronia.a.error.ConfigException;
import logging.Logger;

/**
 *  Starts and monitors a set of threads
 */
public final class CustomThreader {
	private int maxThreads;
	int activeCount, threadSequence;
	

	WorkProcessor processor;
	String lock = "Mutex";
	String threadNamePrefix = "T";
	
	/**
	 * Constructor 
	 * @param maxThreads - if 0, then it runs in the foreground, no threading
	 */
	public CustomThreader(WorkProcessor processor, int maxThreads) throws ConfigException {
		if (maxThreads < 0) throw new ConfigException("Max threads cannot be a negative value.");
		this.processor = processor;
		this.maxThreads = maxThreads;
		this.activeCount = 0;
		this.threadSequence = 0;
	}

	
	/**
	 * With maxThreads 0 the work runs on the caller's thread and no iteration number is set.
	 * Otherwise the caller blocks, polling every 500 ms, until a slot frees up.
	 */
	public final void execute(WorkItem dataHolder) {
		
		if (maxThreads == 0) {
			/*
			 *  The path that avoids threading, good for debugging
			 */
			 // run as a single process
			processor.onThreadResult(dataHolder);
			return;
		}

		/*
		 * Main, threaded execution path
		 */
		final int sleepMillis = 500;
		while (activeCount >= maxThreads) {
			// don't overthread: don't launch a new thread if the barrier has been reached
			try { Thread.sleep(sleepMillis); } catch (InterruptedException ignore) { }
		}
		
		/**
		 *  Counts the new thread under the lock to keep track of
		 *  the limit of threads that can be used at once.
		 */
		synchronized(lock) {
			// Counted before the thread starts, so waitForCompletion cannot see zero while this
			// item is still pending. The first item gets iteration number 1.
			activeCount++;	// don't overthread
			threadSequence++;
			dataHolder.setIterationNumber(threadSequence);
		}
		
		Runnable r1 = new ThreadTask(this, dataHolder);
		(new Thread(r1)).start();
	}


	/**
	 * Returns once activeCount drops to zero, checked every 500 ms, or once the fixed limit has
	 * passed. An interrupt skips the time check for that round.
	 */
	public final void waitForCompletion(long maxWaitMillis) {
		// fixed upper limit of 20 days, used instead of maxWaitMillis
		final long maxWaitLimitMillis = 1728000000L;
		long processingStartTime = System.currentTimeMillis();
		Logger.log(Logger.DEBUG, "CustomSyncrifyThreader", "Waiting for threads to complete" );
		int sleepMillis = 500;
		while (true) {
			if (activeCount <= 0) {
				break;
			}
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException ie) { 
				continue;
			}
			
			if (maxWaitLimitMillis <= 0) { continue; }
			
			if ((System.currentTimeMillis() > (processingStartTime + maxWaitLimitMillis))) {
				// Some thread has been open way too long and is probably hung, can't wait any more.
				Logger.log(Logger.WARN, this, "Waited for " + ClientUtils.formatDuration(maxWaitLimitMillis) + 
						". The threader is giving up now.");
				break;
			}
		}
		
		Logger.log(Logger.DEBUG, "CustomSyncrifyThreader", "Every thread completed in " + 
				ClientUtils.formatDuration(System.currentTimeMillis() - processingStartTime) );
	}
}
