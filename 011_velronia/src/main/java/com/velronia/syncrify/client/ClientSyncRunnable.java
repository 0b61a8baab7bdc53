/*
 * Runnable that calls syncAll on the client with the flag and delay captured at construction,
 * unchanged on every run.
 */
package com.velronia.syncrify.client;

final class ClientSyncRunnable implements Runnable
{
	private SyncrifyClient client;
	private final boolean flag;
	private final long delay;

	ClientSyncRunnable(SyncrifyClient client, boolean flag, long delay)
	{
		this.client = client;
		this.flag = flag;
		this.delay = delay;
	}
	
	public final void run()
	{
		client.syncAll(flag, delay);
	}	
}
