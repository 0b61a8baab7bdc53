package com.velronia.commons.util.net.smtp;

/**
 * Concrete SMTP client using the behaviour of {@link SmtpClient}.
 */


public final class DefaultSmtpClient extends SmtpClient
{

	/**
	 * Adds nothing to SmtpClient; it exists as a concrete, final type.
	 */
	public DefaultSmtpClient()
	{
		super();
	}
}
