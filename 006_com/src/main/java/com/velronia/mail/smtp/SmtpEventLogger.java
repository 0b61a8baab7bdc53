/*
 * Listener that writes debug log entries for JavaMail connection and transport events under the
 * "SMTP_TRANSPORT" category. Every connection callback goes through one static method that picks a
 * fixed label from the event type. Every delivery callback logs the event's invalid, sent and
 * unsent address lists. The class has no fields, so one instance can be registered on a transport
 * as both kinds of listener.
 */
package com.velronia.mail.smtp;

import com.velronia.logging.Logger2;

/**
 *
 *
 * @summary Logs SMTP connection and transport events.
 *
 */
public final class SmtpEventLogger implements javax.mail.event.ConnectionListener, javax.mail.event.TransportListener {

	/* (non-Javadoc)
	 * @see javax.mail.event.ConnectionListener#closed(javax.mail.event.ConnectionEvent)
	 */
	public final void closed(javax.mail.event.ConnectionEvent connectionevent) {
		logConnectionEvent(connectionevent);
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.ConnectionListener#disconnected(javax.mail.event.ConnectionEvent)
	 */
	public final void disconnected(javax.mail.event.ConnectionEvent connectionevent) {
		logConnectionEvent(connectionevent);
	}

	/**
	 * Event types other than CLOSED, DISCONNECTED and OPENED log nothing. The labels are padded to
	 * one width so the log columns line up.
	 */
	private static void logConnectionEvent(javax.mail.event.ConnectionEvent connectionevent) {
		if (connectionevent.getType() == javax.mail.event.ConnectionEvent.CLOSED) {
			Logger2.log(Logger2.DEBUG, "SMTP_TRANSPORT", "[CLOSED        ]");
		} else if (connectionevent.getType() == javax.mail.event.ConnectionEvent.DISCONNECTED) {
			Logger2.log(Logger2.DEBUG, "SMTP_TRANSPORT", "[DISCONNECTED  ]");
		} else if (connectionevent.getType() == javax.mail.event.ConnectionEvent.OPENED) {
			Logger2.log(Logger2.DEBUG, "SMTP_TRANSPORT", "[OPENED        ]");
		}
	}

	/**
	 * All three lists are logged for every delivery outcome, so a partial delivery shows which
	 * addresses went out and which did not.
	 */
	private void logTransportEvent(javax.mail.event.TransportEvent transportevent) {
		logAddresses(transportevent.getInvalidAddresses(), "[INVALID EMAIL ]");
		logAddresses(transportevent.getValidSentAddresses(), "[MESSAGE SENT  ]");
		logAddresses(transportevent.getValidUnsentAddresses(), "[MESSAGE UNSENT]");
	}

	private static void logAddresses(javax.mail.Address[] addresses, String label) {
		// A null list is skipped entirely, but an empty array still logs the label with nothing
		// after it.
		if (addresses != null) {
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < addresses.length; i++) {
				// The separator goes before every address except the first, so two addresses a and
				// b give "a, b".
				if (i == 0) {
					sb.append(addresses[i].toString());
				} else {
					sb.append(", ").append(addresses[i].toString());
				}
			}

			Logger2.log(Logger2.DEBUG, "SMTP_TRANSPORT", label + " " + sb.toString());
		}
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.TransportListener#messageDelivered(javax.mail.event.TransportEvent)
	 */
	public final void messageDelivered(javax.mail.event.TransportEvent transportevent) {
		this.logTransportEvent(transportevent);
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.TransportListener#messageNotDelivered(javax.mail.event.TransportEvent)
	 */
	public final void messageNotDelivered(javax.mail.event.TransportEvent transportevent) {
		this.logTransportEvent(transportevent);
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.TransportListener#messagePartiallyDelivered(javax.mail.event.TransportEvent)
	 */
	public final void messagePartiallyDelivered(javax.mail.event.TransportEvent transportevent) {
		this.logTransportEvent(transportevent);
	}

	/* (non-Javadoc)
	 * @see javax.mail.event.ConnectionListener#opened(javax.mail.event.ConnectionEvent)
	 */
	public final void opened(javax.mail.event.ConnectionEvent connectionevent) {
		logConnectionEvent(connectionevent);
	}
}
