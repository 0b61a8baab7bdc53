/*
 * Encrypts and decrypts client database passwords through FileCipher with one shared key, so a
 * value decrypts only under the key it was encrypted with; either method logs a VelroniaException
 * and returns its input unchanged.
 */
package com.velronia.syncrify.clientplugin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.logging.LoggingFW;

public final class DbPasswordEncryptor implements IClientPasswordEncryptor {
	
	// Key can be overridden with the dbpwd.enc.key system property
	private static final String encryptionKey = System.getProperty(
			"dbpwd.enc.key",
			GenericUtils.shiftCharsForward("WgbdSrbhqsdl`mxR"));
	
	@Override
	public final String encryptPassword(String clearPassword) {
		try {
			return FileCipher.encryptString(clearPassword, encryptionKey);
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			// If encryption fails, the result is the same clear password that was passed in.
			return clearPassword;
		}
	}
	
	@Override
	public final String decryptPassword(String encryptedPassword) {
		try {
			return FileCipher.decryptString(encryptedPassword, encryptionKey);
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			// If decryption fails, the given value comes back as it was passed in.
			return encryptedPassword;
		}
	}
}
