package com.velronia.mail.smtp;

/**
 *
 *
 * @summary Common configuration parameters.
 *
 */
public interface SmtpBypassConfig {
	/**
	 * Multiplier for the value of the X-BYPSHEADER header added to outgoing
	 * messages. Set it with the system property "smtp.bypass.magic.num",
	 * for example -Dsmtp.bypass.magic.num=600 (default 53).
	 */
	public static final int bypassMagicNum =  Integer.parseInt(System.getProperty("smtp.bypass.magic.num", "53"));
}
