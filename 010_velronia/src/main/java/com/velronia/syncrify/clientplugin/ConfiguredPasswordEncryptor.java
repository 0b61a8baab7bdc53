/*
 * Encrypts and decrypts client passwords with FileCipher under one key. If the cipher fails, both
 * methods log the error and return their input unchanged.
 */
package com.velronia.syncrify.clientplugin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;

/**
 * Client password encryptor using a key that can be set with the
 * "dbpwd.enc.key" system property, falling back to a built-in default.
 */
public final class ConfiguredPasswordEncryptor
	implements IClientPasswordEncryptor
{
	/**
	 * Read once when the class loads, so changing the system property later has no effect.
	 */
	private static final String encryptionKey =
		System.getProperty("dbpwd.enc.key", GenericUtils.decode("WgbdSrbhqsdl`mxR"));

	@Override
	public final String encryptPassword(final String origPassword)
	{
		try
		{
			return FileCipher.encryptString(origPassword, encryptionKey);
		}
		catch (VelroniaException e)
		{
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			// On failure the caller gets the original password back instead of ciphertext.
			return origPassword;
		}
	}

	@Override
	public final String decryptPassword(final String encryptedPassword)
	{
		try
		{
			return FileCipher.decryptString(encryptedPassword, encryptionKey);
		}
		catch (VelroniaException e)
		{
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			// The undecryptable value is returned as it was received.
			return encryptedPassword;
		}
	}

}
