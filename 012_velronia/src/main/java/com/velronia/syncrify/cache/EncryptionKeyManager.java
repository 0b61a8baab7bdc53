package com.velronia.syncrify.cache;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

/**
 * This is a singleton class and it will perform the first read from the disk
 * to load the encryption key from there. After that / once loaded, the caller
 * will read directly from memory
 * 
 */
public final class EncryptionKeyManager {

	private String encryptionKey;
	private static EncryptionKeyManager instance = null;
	/**
	 * Used both to encrypt and to decrypt the key file. Changing it makes existing key files
	 * unreadable.
	 */
	private static final String cipherKey = FormatUtil.decodeString("cqnvr`OsdqbdRons");
	private boolean loaded;

	/**
	 * @return the only instance of this class
	 */
	public static EncryptionKeyManager getInstance() {
		if (instance == null) {
			instance = new EncryptionKeyManager();
		}
		return instance;
	}

	/**
	 * Private constructor implements Singleton design pattern
	 */
	private EncryptionKeyManager() {
		try {
			// On first use this also creates the key file.
			String xmlStr = readKeyFile();

			// There was a problem reading key file. Don't do anything
			if (xmlStr == null || xmlStr.isEmpty()) {
				return;
			}

			// We have retuned an encryption key. Try to load it into an object
			// as properties
			Properties keyProp = new Properties();
			keyProp.loadFromXML(FormatUtil.toInputStream(xmlStr));
			encryptionKey = keyProp.getProperty("encryptionKey");

			// Validate the remaining entries
			long creationDate = Long.parseLong(keyProp.getProperty("creationDate"));
			String hostName = keyProp.getProperty("hostName");
			// Reached only when every step above succeeded.
			this.loaded = true;

		} catch (Exception e) {
			LoggingFW.log(LoggingFW.CRITICAL, this, "Unable to read/write or create encryption key. Error: "
					+ e.getMessage());
		}
	}

	/**
	 * This method will generate a random key for the service.
	 * 
	 * @return key
	 */
	private static String generateKey() {

		// The key has 16 characters. Each '1' becomes '2', so the length stays 16 and the key
		// never holds '1'. For example, "a1b1" becomes "a2b2".
		String key = FormatUtil.randomString(16);

		// Replace every '1' with '2'
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < key.length(); i++) {
			if (key.charAt(i) == '1') {
				sb.append('2');
			} else {
				sb.append(key.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns encryption key, or null if it could not be loaded.
	 * 
	 * @return encryption key
	 */
	public final String getEncryptionKey() {
		return encryptionKey;
	}

	/**
	 * @return true if encryption key manager was able to load encryption key,
	 * false otherwise
	 */
	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Attempts to write an encrypted key to key file in case if it does not
	 * exist. After that, reads the key file from the disk. If successful,
	 * returns its decrypted contents as a string. Otherwise, returns a blank
	 * string.
	 * 
	 * @return decrypted key contents
	 */
	public final String readKeyFile() {
		// First, we will try to create the encryption key and then read it from
		// the disk.
		File encryptionKeyFile = new File(StaticConfig.getInstance().getConfigFolder(), "encryption.key");
		// A key is generated only when the file is absent. An existing file is never overwritten,
		// so the key persists across restarts.
		if (!encryptionKeyFile.exists()) {
			Properties props = new Properties();
			props.put("encryptionKey", generateKey());
			props.put("creationDate", System.currentTimeMillis() + "");
			String hostName = RegexUtil.getHostName2(false);
			// "Error" is stored when no host name is available.
			props.put("hostName", hostName != null && !hostName.isEmpty() ? hostName : "Error");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				props.storeToXML(baos, "Encryption key", "UTF-8");
				String keyFileContent = baos.toString("UTF-8");

				// Encrypt the key file content
				keyFileContent = FileCipher.encryptString(keyFileContent, cipherKey);
				// A failed write is only logged; the existence check below decides what is
				// returned.
				FormatUtil.writeFile(encryptionKeyFile, keyFileContent);
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to store encryption key. " + e.getMessage());
			}
		}

		// Does the file exist in the disk now?
		if (!encryptionKeyFile.exists()) {
			LoggingFW.log(LoggingFW.CRITICAL, this, "Unable to read/write or create encryption key.");
			return "";
		}

		// Read the key file and return its decrypted contents
		try {
			String keyFileContent = FormatUtil.readFile(encryptionKeyFile, "UTF-8");
			keyFileContent = FileCipher.decryptString(keyFileContent, cipherKey);
			return keyFileContent;
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read/write or create encryption key. Error: "
					+ e.getMessage());
		}
		return "";
	}
}
