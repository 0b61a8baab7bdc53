package com.velronia.syncrify.statusviewer;

import com.velronia.syncrify.support2.Branding;

/**
 * Applies one tray image and tool tip update; callers run it on the event dispatch thread.
 */
final class TrayImageUpdater implements Runnable {

	private JobStatusViewerApp owner;
	
	/**
	 * Tracks the state of the icon
	 */
	private final int iconState;
	
	/**
	 * Tracks the number of jobs until now. Used if it is applicable
	 */
	private final int count;
	
	TrayImageUpdater(final JobStatusViewerApp owner, final int iconState, final int count){
		this.owner = owner;
		this.iconState = iconState;
		this.count = count;
	}
	
	public void run() {
		
		// State 0 is paused, 1 running and 2 stopped; any other value keeps the current image but
		// still updates the tool tip.
		if ( iconState == 0 ) {
			owner.trayIcon.setImage(owner.pausedIcon);

		} else if ( iconState == 1 ) {
			owner.trayIcon.setImage(owner.runningIcon);

		} else if ( iconState == 2 ) {
			owner.trayIcon.setImage(owner.stoppedIcon);
			
		}
		
		// The tool tip is rebuilt on every update, e.g. "App - Active jobs: 3".
		owner.trayIcon.setToolTip(Branding.getInstance().getAppName() + " - " + owner.jobsLabel + ": " + count ); 	
	}
	
}
