package com.velronia.sradef.util;

import com.velronia.ajaxfe.audit.IpAddressValidator;
import com.velronia.sradef.config.AppConfig;

public final class PasswordPolicy {

	/**
	 * Finds out password rule configured and makes sure that the given 
	 * password satisfies the rules. 
	 * @param password
	 * @return null if all the rules pass. Else returns a string with error message
	 */
	public static String validatePassword( String password) {
		// PasswordRule is a bit mask: 0x20 means length 12, 0x10 length 8, 1 upper-case, 2
		// lower-case, 4 digit, 8 non-word character. 0 turns off every check. For example, 0x17
		// (23) requires length 8, upper-case, lower-case and a digit.
		int passRule = AppConfig.getInstance().getLongValue( "PasswordRule", 0);
		if ( (passRule & 0x020) == 0x020) {
			// Rules run in this order and the first failing rule's message is returned. A null
			// password fails both length rules.
			if ( password == null || password.length() < 12) return "Password must be at least 12 digits";
		}
		if ( (passRule & 0x010) == 0x010) {
			if ( password == null || password.length() < 8) return "Password must be at least 8 digits";
		}
		if ( (passRule & 1) == 1) {
			if ( ! IpAddressValidator.matchesPattern( password, "[A-Z]", true)) return "Password must have at least one upper-case letter";
		}
		if ( (passRule & 2) == 2) {
			if ( ! IpAddressValidator.matchesPattern( password, "[a-z]", true)) return "Password must have at least one lower-case letter";
		}
		if ( (passRule & 4) == 4) {
			if ( ! IpAddressValidator.matchesPattern( password, "[0-9]", false)) return "Password must have at least one numeric character";
		}
		if ( (passRule & 8) == 8) {
			if ( ! IpAddressValidator.matchesPattern( password, "\\W", false)) return "Password must have at least one special character, such as @ ! # $ % ^ &";
		}
		
		return null;
	}
}
