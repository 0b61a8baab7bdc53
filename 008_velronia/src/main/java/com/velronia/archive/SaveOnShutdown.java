/*
 * SequenceCounter registers this as a shutdown hook, so the counters are saved at exit.
 */
package com.velronia.archive;

final class SaveOnShutdown implements Runnable
{

	private SequenceCounter store;

	SaveOnShutdown(SequenceCounter store)
	{
		this.store = store;
	}

	public final void run()
	{
		store.save();
	}
}
