package com.velronia.archive.features;

import com.velronia.logging.ActivityLog;

/**
 * Reports the events of a run (started, succeeded, failed, error) under their event ids, when the
 * subclass says event reporting is enabled. Windows' event log is not reachable here, so the events
 * are written to the client's log under the application's name.
 */
public abstract class FeatureCheck {

	/** Name the events are reported under */
	protected String appName;

	/** Whether events are reported at all */
	public abstract boolean isEnabled();

	public final void reportStarted(int eventId, String message) {
		report(ActivityLog.INFO, eventId, message);
	}

	public final void reportSuccess(int eventId, String message) {
		report(ActivityLog.INFO, eventId, message);
	}

	public final void reportFailure(int eventId, String message) {
		report(ActivityLog.WARN, eventId, message);
	}

	public final void reportError(int eventId, String message) {
		report(ActivityLog.ERROR, eventId, message);
	}

	private void report(int level, int eventId, String message) {
		if (isEnabled()) {
			ActivityLog.log(level, appName, "Event " + eventId + ": " + message);
		}
	}
}
