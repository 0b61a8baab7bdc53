package com.velronia.syncrify.client;

import logging.Logger;

/**
 * Reports the events of a backup run (started, finished, failed to connect, ...) under their event
 * ids: 100 and up for information, 200 and up for errors. The events go to the client's log.
 */
public final class EventNotifier {

	public final void notifyInfo(int eventId, String message) {
		report(Logger.INFO, eventId, message);
	}

	public final void notifySuccess(int eventId, String message) {
		report(Logger.INFO, eventId, message);
	}

	public final void notifyFailure(int eventId, String message) {
		report(Logger.WARN, eventId, message);
	}

	public final void notifyError(int eventId, String message) {
		report(Logger.ERROR, eventId, message);
	}

	private void report(int level, int eventId, String message) {
		Logger.log(level, this, "Event " + eventId + ": " + message);
	}
}
