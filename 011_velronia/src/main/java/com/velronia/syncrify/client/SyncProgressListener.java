/*
 * Callback interface for reporting sync progress: loaded items as a raw List, progress length,
 * status text, messages, item count and state.
 */
package com.velronia.syncrify.client;

import java.util.List;

public interface SyncProgressListener 
{
	public abstract void onItemsLoaded(List items);
	public abstract void onProgress(boolean initializing, long length );
	public abstract void onStatusChanged(String fileStatus);
	public abstract void onMessage(String message);
	public abstract void onCountChanged(int size);
	public abstract void onStateChanged(int state);
}
