package com.velronia.mail.smtp;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 *
 *
 * @summary SMTP Authenticator supplying a fixed user name and password.
 *
 */
final class SmtpAuthenticator extends Authenticator {

	private String username = "";
	private String password = "";

	public SmtpAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/* (non-Javadoc)
	 * @see javax.mail.Authenticator#getPasswordAuthentication()
	 */
	public final PasswordAuthentication getPasswordAuthentication() {
		// A new object is built on each request from the name and password fixed at construction.
		return new PasswordAuthentication(username, password);
	}
}
