/*
 * Adapts SyncClient progress events to the StatusViewer held by the owning SyncrifyAPI. Messages
 * become status lines, onProgress becomes backupCompleted with the time passed through, and
 * onStatusChanged text goes to displayError. Count, item and state events are dropped, and nothing
 * is forwarded while the viewer is null.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.client.SyncProgressListener;

import java.util.List;

final class SyncrifyCallback implements SyncProgressListener {

	private SyncrifyAPI owner;
	
	SyncrifyCallback(SyncrifyAPI pOwner) {
		owner = pOwner;
	}

	@Override
	public final void onCountChanged(int count) {		
	}

	@Override
	public final void onItemsLoaded(List entries) {		
	}

	@Override
	public final void onMessage(String pMessage) {
		if (owner.statusViewer != null) {
			owner.statusViewer.displayStatus(pMessage);
		}		
	}

	@Override
	public final void onProgress(boolean pSuccess, long pTimeTaken) {
		if (owner.statusViewer != null) {
			owner.statusViewer.backupCompleted(pSuccess, pTimeTaken);
		}
	}

	@Override
	public final void onStateChanged(int state) {
	}

	@Override
	public final void onStatusChanged(String pStatus) {			
		if (owner.statusViewer != null) {
			owner.statusViewer.displayError(pStatus);
		}		
	}
}
