package com.velronia.archive;

import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * This classes saves generated sequence numbers. This allows the sequence to keep on incrementing
 * even if the program terminates and then starts again.
 */
public final class SequenceCounter
{
	/** This contains a Hashtable of all unique sequence prefix-counter */
	private Hashtable counters;

	/**
	 * Interval of time, in milliseconds, when another persistent copy of the sequence should be
	 * saved. The shutdown hook also stores the Sequence; the periodic storage stores the sequences
	 * in case the program ends without running the shut down hook.
	 */
	long saveInterval = 10 * 60 * 1000;

	/** File where the sequence number is stored */
	private String fileName = "sequence.dat";

	// Support for the singleton
	private static SequenceCounter instance = null;

	/**
	 * Returns the instance of the sequence counter loaded from default file name
	 * <code>sequence.dat</code>.
	 * 
	 * @return Instace of the sequence counter.
	 */
	public static synchronized SequenceCounter getInstance()
	{
		// This check is synchronized, so only one instance is ever created.
		if (instance == null)
		{
			instance = new SequenceCounter();
		}
		return instance;
	}

	/**
	 * Returns the instance of the sequence counter. If none exists yet, it is loaded from the
	 * argument file name.
	 * 
	 * @param seqFileName - Sequence file name.
	 * @return Instace of the sequence counter.
	 */
	public static synchronized SequenceCounter getInstance(String seqFileName)
	{
		// The file name is only used when no instance exists yet; later calls with another name
		// get the first instance.
		if (instance == null)
		{
			instance = new SequenceCounter(seqFileName);
		}
		return instance;
	}

	/**
	 * Initializes the Sequence object by reading in a persistent copy of the Sequence from the
	 * default file <code>sequence.dat</code>. If the file does not exist, or if some error
	 * occurs, then a blank Sequence number table of initial size 11 is created.
	 */
	private SequenceCounter()
	{
		load();
	}

	/**
	 * Initializes the Sequence object by reading in a persistent copy of the Sequence from a user
	 * defined file. If the file does not exist, or if some error occurs, then a blank Sequence
	 * number table of initial size 11 is created.
	 * 
	 * @param seqFileName - Sequence file name.
	 */
	private SequenceCounter(String seqFileName)
	{
		fileName = seqFileName;
		load();
	}

	/**
	 * Starts the periodic and shutdown savers and loads a persistent copy of the sequence counters.
	 */
	private void load()
	{
		// Each load starts a saver thread and registers a shutdown hook; both save to fileName.
		PeriodicSaver r1 = new PeriodicSaver(this);
		Thread t = new Thread(r1);
		t.setDaemon(true);
		t.start();

		// Ensure that the sequence is saved to the file
		SaveOnShutdown r = new SaveOnShutdown(this);
		Runtime.getRuntime().addShutdownHook(new Thread(r));

		File seqFile = new File(fileName);

		if (!seqFile.exists())
		{
			counters = new Hashtable(11);
		} else
		{
			try
			{
				// Read from file
				counters = (Hashtable) CommonUtils.readObjectFromFile(false, seqFile.getAbsolutePath());

				// In case the file gets corrupted
				if (counters == null)
				{
					ActivityLog.log(ActivityLog.WARN, this, "Sequence file " + fileName
							+ " appears to be corrupted. Reinitalizing it.");
					// The corrupted file is deleted and the counters start again from empty.
					seqFile.delete(); // Let's abandon the corrupted file
					counters = new Hashtable(11);
				}
			} catch (IOException e)
			{
				ActivityLog.log(ActivityLog.WARN, this, "Could not initialize Sequence. " + e.getMessage());
				counters = new Hashtable(11);
			} catch (Exception e)
			{
				ActivityLog.log(ActivityLog.WARN, this, "Could not initialize Sequence. " + e.getMessage());
				counters = new Hashtable(11);
			}
		}
	}

	/**
	 * Returns the next number in the specified sequence. More than one Sequence numbers may be
	 * maintained at the same time. E.g. use <code>nextSequence("A")</code>,
	 * <code>nextSequence("B")</code>, etc. When no such Sequence exist, in the JVM or on disk, it
	 * is created and 1 is returned. Upon next invocation, 2 is returned.
	 * <p>
	 * If the counter reaches a value of 0x7FFFFFFE, it is reset to 1.
	 * 
	 * @param prefix - Name of the counter. It can be a character or a string value; or simply an
	 *          empty string.
	 * @return Next value of the sequence.
	 */
	public final synchronized int nextSequence(String prefix)
	{
		Integer num = (Integer) counters.get(prefix);

		// This is for the first request for a new number
		// Use it to increment the count and associate the number 1 with the prefix
		if (num == null)
		{
			// A name not seen before starts at 1, including the empty string.
			Integer n = new Integer(1);
			counters.put(prefix, n);
			return 1;
		}

		int newValue = num.intValue() + 1;
		// A value above Integer.MAX_VALUE - 2 wraps back to 1, so the largest value ever returned
		// is 0x7FFFFFFD.
		if (newValue > (Integer.MAX_VALUE - 2))
		{ // making room for difference of 2
			newValue = 1;
		}

		counters.put(prefix, new Integer(newValue));
		return newValue;
	}

	/**
	 * Saves the sequence counters to the sequence file.
	 * 
	 * @return True if the counters were saved.
	 */
	public final synchronized boolean save()
	{
		try
		{
			// Holds the instance lock, so a save cannot run in the middle of nextSequence.
			CommonUtils.writeObjectToFile(false, counters, fileName);
			return true;
		} catch (IOException e)
		{
			ActivityLog.log(ActivityLog.WARN, this, "Unable to Sequence. " + e.getMessage());
		} catch (Exception e)
		{
			ActivityLog.log(ActivityLog.WARN, this, "Unable to Sequence. " + e.getMessage());
		}
		return false;
	}

}
