package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Sequence is an object that generates sequences (starting at 1) per key. 
 */
public final class SequenceGenerator {
	
	private static SequenceGenerator instance = null;
	private String fileName = "sequence.dat";	
	private Hashtable sequences;
	long saveIntervalMillis = (10 * 60 * 1000);		/* 10 minutes */	

	/**
	 * Returns an instance of Sequence. 
	 * 
	 * @return instance of sequence. 
	 */
	public final static SequenceGenerator getInstance(){
		// The lazy initialisation is unsynchronised, so two threads racing here can each build an
		// instance, each starting its own saver thread.
		if (instance == null)
			instance = new SequenceGenerator();
		
		return instance;	
	}
	
	
	/**
	 * The saver thread and shutdown hook are registered before sequences is loaded. A save that
	 * runs this early would see null.
	 */
	private SequenceGenerator(){
		SequencePeriodicSaver pro = new SequencePeriodicSaver(this);
		Thread thread = new Thread(pro);
		thread.start();

		SequenceSaveHook hook = new SequenceSaveHook(this);
		Runtime.getRuntime().addShutdownHook(new Thread(hook));
		
		
		File file = new File(fileName);
		
        if (!file.exists()) 
        	sequences = new Hashtable(11);
        else 
			try {
				sequences = (Hashtable)GenericUtils.readObjectFromFile(false, file.getAbsolutePath());
				// A null read is treated as corruption. The file is deleted and counting restarts
				// from 1 for every key.
				if (sequences == null){
					LoggingFW.log(LoggingFW.WARN, this, "Sequence file " + fileName + " appears to be corrupted. Reinitalizing it.");
					file.delete();
					sequences = new Hashtable(11); 
				}
			} catch (java.io.IOException e) {
				LoggingFW.log(LoggingFW.WARN, this, "Could not initialize Sequence. " + e.getMessage());
				sequences = new Hashtable(11);
			} catch (ClassNotFoundException e) {
				LoggingFW.log(LoggingFW.WARN, this, "Could not initialize Sequence. " + e.getMessage());
				sequences = new Hashtable(11);
			} catch (Exception e){
				LoggingFW.log(LoggingFW.WARN, this, "Could not initialize Sequence. " + e.getMessage());
				sequences = new Hashtable(11);
			}
		
	}

	/**
	 * Returns the next sequence number for the specified key.
	 * 
	 * @param key A key for which to generate the sequence. 
	 * 
	 * @return The sequence.
	 */	
	public final synchronized int nextSequence(String key){
		Integer i = (Integer)sequences.get(key);
		
		if (i == null){
			i = new Integer(1);				// Sequences start at 1
			sequences.put(key, i);
			return i.intValue();
		}

		// Increment the value to be returned
		int sequence = i.intValue();
		sequence++;
		
		// Values wrap back to 1 before reaching Integer.MAX_VALUE, so a key never returns more
		// than MAX_VALUE - 2.
		if (sequence > (Integer.MAX_VALUE - 2))
			sequence = 1;
		
		i = new Integer(sequence);

		// Update the value in sequences and return the sequence
		sequences.put(key, i);
		return sequence;
	}
	
	
	/**
	 * Saves the Sequence to a serialized java object. 
	 */
	public final synchronized boolean save(){ 
        try {
			GenericUtils.writeObjectToFile(false, sequences, fileName);
			return true;
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.WARN, this, "Unable to Sequence. " + e.getMessage());
		} catch (Exception e){
			LoggingFW.log(LoggingFW.WARN, this, "Unable to Sequence. " + e.getMessage());
		}
		
		return false;
	}

}
