package com.velronia.commons.util.net.smtp;

/**
 * SMTP command words, indexed by the code constants that SmtpClient.sendCommand takes:
 * 0 is HELO and 14 is EHLO.
 */
public final class SMTPCommand {

	public static final String[] commands = {
		"HELO", "MAIL FROM:", "RCPT TO:", "DATA", "SEND FROM:", "SOML FROM:", "SAML FROM:",
		"RSET", "VRFY", "EXPN", "HELP", "NOOP", "TURN", "QUIT", "EHLO"
	};

	private SMTPCommand() {
	}
}
