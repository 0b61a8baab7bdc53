package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * Logs what the SMTP transport reports about a message and its connection.
 */
final class MailTransportListener implements TransportListener, ConnectionListener {
	private static String host;

	static void setHost(String h) {
		host = h;
	}

	public void messageDelivered(TransportEvent e) {
		LoggingFW.log(LoggingFW.DEBUG, this, "Message delivered through " + host);
	}

	public void messageNotDelivered(TransportEvent e) {
		LoggingFW.log(LoggingFW.WARN, this, "Message not delivered through " + host);
	}

	public void messagePartiallyDelivered(TransportEvent e) {
		LoggingFW.log(LoggingFW.WARN, this, "Message partially delivered through " + host);
	}

	public void opened(ConnectionEvent e) {
		LoggingFW.log(LoggingFW.DEBUG, this, "Connected to " + host);
	}

	public void disconnected(ConnectionEvent e) {
		LoggingFW.log(LoggingFW.DEBUG, this, "Disconnected from " + host);
	}

	public void closed(ConnectionEvent e) {
		LoggingFW.log(LoggingFW.DEBUG, this, "Connection to " + host + " closed");
	}
}
