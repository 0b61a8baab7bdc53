/*
 * Holds one shared integer, read once from the system property smtp.bypass.magic.num, with 53 when
 * the property is unset.
 */
package com.velronia.commons.net.mail;

public interface MailConstants {

	public final static int bypassMagicNum = Integer.parseInt(System.getProperty("smtp.bypass.magic.num", "53"));
}
