package com.velronia.syncrify.clientplugin;

/**
 * Plugin point for the client password encryption.
 */
public interface IClientPasswordEncryptor
{
	/**
	 * decryptPassword is expected to reverse encryptPassword of the same implementation.
	 */
	String encryptPassword(String origPassword);
	String decryptPassword(String encryptedPassword);
}
