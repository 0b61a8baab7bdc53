/*
 * Hands out increasing integers per name and keeps them in a serialized Hashtable file. Loading
 * happens in the constructor, which also starts a background thread that saves every
 * saveIntervalMillis and registers a shutdown hook that saves once more. nextValue and save are
 * synchronized on the instance, so a save never runs in the middle of an update.
 */
package app.crypt;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import logging.Logger;

public final class SequenceGenerator {
	private static SequenceGenerator instance = null;
	
	private String fileName;
	private Hashtable<String, Integer> counters;

	/**
	 * Whichever getInstance runs first decides the file name; a later getInstance(fileName)
	 * returns the existing instance and ignores its argument.
	 */
	public static SequenceGenerator getInstance() {
		if (instance == null)
			instance = new SequenceGenerator();

		return instance;
	}

	public static SequenceGenerator getInstance(String fileName) {
		if (instance == null)
			instance = new SequenceGenerator(fileName);

		return instance;
	}

	/**
	 * Ten minutes; PeriodicSaveTask reads it before each sleep, so a change takes effect on the
	 * next cycle.
	 */
	long saveIntervalMillis = 600000;

	private SequenceGenerator() {
		fileName = "sequence.dat";
		load();
	}

	private SequenceGenerator(String fName) {
		this.fileName = fName;
		load();
	}

	private void load() {
		Runnable r1 = new PeriodicSaveTask(this);
		new Thread(r1).start();

		r1 = new SaveOnShutdownTask(this);
		Runtime.getRuntime().addShutdownHook(new Thread(r1));

		File sFile = new File(fileName);
		if (!sFile.exists()) {
			// not initialized, not a problem, one will be built
			counters = new Hashtable<String, Integer>(11);
			return;
		}
		// A missing file, a null result or any read failure all end with an empty table, so
		// counters is never null once load returns.
		try {
			counters = (Hashtable<String, Integer>)ClientUtils.readObject(false, sFile.getAbsolutePath());
			if (counters == null) {
				Logger.log(Logger.WARN, this, "Sequence file " + fileName + " appears to be corrupted. Reinitalizing it." );
				sFile.delete();
				counters = new Hashtable<String, Integer>(11);
			}
			return;
		} catch (IOException ex) {
			// picking up OptionalDataException & NotSerializableException here
			Logger.log(Logger.WARN, this, "Could not initialize Sequence. " + ex.getMessage() );
		} catch (ClassNotFoundException ex) {
			Logger.log(Logger.WARN, this, "Could not initialize Sequence. " + ex.getMessage() );
		} catch (Exception ex) {
			Logger.log(Logger.WARN, this, "Could not initialize Sequence. " + ex.getMessage() );
		}

		counters = new Hashtable<String, Integer>(11);
	}


	public final synchronized int nextValue(String name) {
		Integer nextNum = counters.get(name);
		int retValue = 0;
		// An unknown name starts at 1; for example, a stored 5 becomes and returns 6, and a value
		// past Integer.MAX_VALUE - 2 wraps back to 1.
		if (nextNum == null) {
			nextNum = new Integer(1);
			counters.put(name, nextNum);
			return 1;
		} else {
			retValue = nextNum.intValue();
			retValue++;
			if (retValue > (Integer.MAX_VALUE - 2)) {
				// almost at the max, go back to 1
				retValue = 1;
			}
			counters.put(name, new Integer(retValue));
			return retValue;
		}
	}


	/**
	 * Logs and returns false instead of throwing, so the periodic save thread keeps looping after
	 * a failed write.
	 */
	public final synchronized boolean save() {
		try {
			ClientUtils.writeObject(false, counters, fileName);
			return true;
		} catch (IOException ex) {
			Logger.log(Logger.WARN, this, "Unable to Sequence. " + ex.getMessage() );
		} catch (Exception ex) {
			Logger.log(Logger.WARN, this, "Unable to Sequence. " + ex.getMessage() );
		}
		return false;
	}
}
