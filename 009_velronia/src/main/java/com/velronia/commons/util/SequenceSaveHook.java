/*
 * Shutdown hook that saves the sequence table once more when the JVM exits.
 */
package com.velronia.commons.util;

final class SequenceSaveHook implements Runnable {
	
	private SequenceGenerator sequence;
	
	SequenceSaveHook(SequenceGenerator sequence){
		this.sequence = sequence;
	}

	@Override
	public final void run() {
		this.sequence.save();
	}

}
