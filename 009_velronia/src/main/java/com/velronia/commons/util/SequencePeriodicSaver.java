/*
 * Saves the sequence table every saveIntervalMillis on its own thread.
 */
package com.velronia.commons.util;

final class SequencePeriodicSaver implements Runnable {

	private SequenceGenerator sequence;

	/**
	 * Creates an instance and sets the instance variables.
	 */
	SequencePeriodicSaver(SequenceGenerator sequence){
		this.sequence = sequence;
	}

	
	@Override
	public final void run() {
	
		while (true) {		
			try {

				Thread.sleep(this.sequence.saveIntervalMillis);
				this.sequence.save();

			} catch (InterruptedException e) {
				// Interrupting the sleep is what ends this thread.
				return;
			} 
		}
	}

}
