/*
 * Logs JavaMail connection and delivery events at DEBUG level under the "SMTP_TRANSPORT" category,
 * with one instance serving as both listener types. The three connection callbacks share one
 * formatter, and the four-column-padded label comes from the event's own type rather than from
 * which callback fired. The three delivery callbacks log the event's invalid, sent and unsent
 * address lists. The static logNewSession writes a separator naming the host, so callers can mark
 * where one session's events begin.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.Address;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

public final class SmtpTransportLogger implements ConnectionListener, TransportListener {

	public final void closed(ConnectionEvent event) {
		logConnectionEvent(event);		
	}

	public final void disconnected(ConnectionEvent event) {
		logConnectionEvent(event);		
	}

	/**
	 * The label is chosen from getType(), so an event of any other type is logged as nothing.
	 */
	private final static void logConnectionEvent(ConnectionEvent event) {
		if (event.getType() == ConnectionEvent.CLOSED){
			LoggingFW.log(LoggingFW.DEBUG, "SMTP_TRANSPORT", "[CLOSED        ]");
		} else if (event.getType() == ConnectionEvent.DISCONNECTED){
			LoggingFW.log(LoggingFW.DEBUG, "SMTP_TRANSPORT", "[DISCONNECTED  ]");			
		} else if (event.getType() == ConnectionEvent.OPENED){
			LoggingFW.log(LoggingFW.DEBUG, "SMTP_TRANSPORT", "[OPENED        ]");			
		}
	}

	/**
	 * Each list is logged on its own line in this fixed order, and only a null list is skipped.
	 */
	private void logTransportEvent(TransportEvent event) {
		logAddresses(event.getInvalidAddresses(), "[INVALID EMAIL ]");
		logAddresses(event.getValidSentAddresses(), "[MESSAGE SENT  ]");
		logAddresses(event.getValidUnsentAddresses(), "[MESSAGE UNSENT]");		
	}
	
	/**
	 * A null array logs nothing, but an empty one still logs the prefix alone; for two addresses a
	 * and b the line is "[MESSAGE SENT  ] a, b".
	 */
	private static void logAddresses(Address[] arr, String prefix){
		if (arr != null){
			StringBuffer buff = new StringBuffer();
			for (int i=0; i<arr.length; i++){
				if (i==0){
					buff.append(arr[i].toString());
				} else {
					buff.append(", ").append(arr[i].toString());
				}
			}
			LoggingFW.log(LoggingFW.DEBUG, "SMTP_TRANSPORT", prefix + " " + buff.toString());
		}
	}

	public final static void logNewSession(String host) {
		LoggingFW.log(LoggingFW.DEBUG, "SMTP_TRANSPORT", "----------- New session to " + host + " -----------");
	}	
	
	public final void messageDelivered(TransportEvent event) {
		logTransportEvent(event);
	}

	public final void messageNotDelivered(TransportEvent event) {
		logTransportEvent(event);
	}

	public final void messagePartiallyDelivered(TransportEvent event) {
		logTransportEvent(event);
	}

	public final void opened(ConnectionEvent event) {
		logConnectionEvent(event);		
	}

}
