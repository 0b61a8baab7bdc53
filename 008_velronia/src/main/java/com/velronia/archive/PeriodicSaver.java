package com.velronia.archive;

/**
 * Handles periodic saving of the Sequence values. Runs as a separate thread until interrupted.
 */
final class PeriodicSaver implements Runnable
{

	private SequenceCounter store;

	PeriodicSaver(SequenceCounter store)
	{
		this.store = store;
	}

	/**
	 * Saves every saveInterval milliseconds until interrupted; the first save comes only after one
	 * full interval.
	 */
	public final void run()
	{
		while (true)
		{
			try
			{
				Thread.sleep(store.saveInterval); // Wait for the save interval
			} catch (InterruptedException e)
			{
				break; // Terminate execution
			}

			// A failed save has already been logged by save(), and the loop simply carries on.
			store.save();
		}
	}
}
