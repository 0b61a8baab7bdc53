package com.velronia.syncrify.clientplugin;

/**
 * A simple implementation of the client password encryptor.
 * <em>No encryption is performed, and passwords are handled in plain text.</em>
 */
public class PlaintextPasswordEncryptor
	implements IClientPasswordEncryptor
{
	public PlaintextPasswordEncryptor()
	{
	}

	@Override
	public String encryptPassword(final String origPassword)
	{
		// Identity mapping: the stored value equals the password, and each method reverses the
		// other.
		return origPassword;
	}

	@Override
	public String decryptPassword(final String encryptedPassword)
	{
		return encryptedPassword;
	}
}
