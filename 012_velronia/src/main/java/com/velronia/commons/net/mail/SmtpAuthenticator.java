package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies the configured user name and password to JavaMail.
 */
final class SmtpAuthenticator extends Authenticator {

	/**
	 * Never null: the mailer replaces a null user name or password with an empty string before
	 * building this object.
	 */
	private String username;
	private String password;

	public SmtpAuthenticator(String username, String password) {
		super();
		this.username = username;
		this.password = password;
	}

	/**
	 * Creates a PasswordAuthentication object from the given user name and password.
	 */
	public final PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(this.username, this.password);

	}
}
