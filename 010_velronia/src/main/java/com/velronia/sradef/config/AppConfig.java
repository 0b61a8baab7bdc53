/*
 * Keeps typed configuration parameters in a lazily created singleton, keyed by lower-cased name.
 * The constructor first has AppConfigAdapter read AppConfig.xml into the table and only then adds
 * built-in defaults. Because addConfigValue never replaces an existing key, file values win and
 * defaults fill the gaps. Getters read the stored strings and convert them. setConfigValue checks
 * a new value against the parameter's type before storing it, and saveConfig writes the whole
 * table back through the adapter.
 */
package com.velronia.sradef.config;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

public class AppConfig {

	// Dababase types
	public static final int DBTYPE_EMBEDDED = 1;
	public static final int DBTYPE_NETWORKED = 2;

	/**
	 * Keys are lower-cased names; each ConfigHolder keeps the name as first given, and that form
	 * is what gets saved.
	 */
	private Hashtable holders = new Hashtable(51);
	private static AppConfig instance = null;

	private AppConfig() {
		// Let AppConfigAdapter read the configuration file
		AppConfigAdapter adapter = new AppConfigAdapter();

		// If no file exists, a file is written from the current holders; either way it is read once
		// more. A second failure ends the process with status 0.
		if (!adapter.readConfig(this)) {
			// The table is still empty at this point because defaults are added later, so a file
			// written here carries an empty parameters element.
			LoggingFW.log(20000, this, "Could not read configuration file. Generating default configuration");
			// Then save profile, unless a file exists that could not be read
			if (!new File(AppConfigAdapter.getConfigFilePath()).exists())
				adapter.saveConfig(this);
			// Then retry
			if (!adapter.readConfig(this)) {
				LoggingFW.log(50000, this, "Could not read configuration file. Server will now exit");
				System.exit(0);
			}
		}

		try {
			// Defaults are added after reading, so a file value of 8080 for httpPort is kept,
			// while a missing httpPort2 gets -1.
			addConfigValue("jvmPath", "", ConfigHolder.CT_STRING);
			addConfigValue("ntServiceCommand", "", ConfigHolder.CT_STRING);
			addConfigValue("vmParams", "", ConfigHolder.CT_STRING);
			addConfigValue("httpIP", "", ConfigHolder.CT_STRING);
			addConfigValue("httpPort", "", ConfigHolder.CT_LONG);
			addConfigValue("httpPort2", "-1", ConfigHolder.CT_LONG);
			addConfigValue("httpPortSSL", "-1", ConfigHolder.CT_LONG);
			addConfigValue("defaultOperation", "0", ConfigHolder.CT_STRING);
			addConfigValue("imagePath", "images/", ConfigHolder.CT_STRING);
			addConfigValue("lastSelectedTab", "1", ConfigHolder.CT_STRING);
			addConfigValue("smtpServer", "localhost", ConfigHolder.CT_STRING);
			addConfigValue("smtpUser", "", ConfigHolder.CT_STRING);
			addConfigValue("smtpPassword", "", ConfigHolder.CT_STRING);
			addConfigValue("smtpPort", "25", ConfigHolder.CT_LONG);
			addConfigValue("smtpSecurity", "None", ConfigHolder.CT_STRING);
			addConfigValue("mimicHtmlFiles", "true", ConfigHolder.CT_BOOLEAN);
			addConfigValue("emailServerWebServiceHost", "localhost", ConfigHolder.CT_STRING);
			addConfigValue("emailServerWebServicePort", "7860", ConfigHolder.CT_LONG);

		} catch (InvalidInputException iie) {
			// Should never get this error message
		}
	}

	/**
	 * @param key
	 * @param value
	 */
	public boolean addConfigValue(String key, String value, short type) throws InvalidInputException {
		// Only the type code is checked here; the value is not parsed against it, unlike in
		// setConfigValue.
		if (type != ConfigHolder.CT_BOOLEAN && type != ConfigHolder.CT_DOUBLE && type != ConfigHolder.CT_LONG && type != ConfigHolder.CT_STRING)
			throw new InvalidInputException("Parameter type is invalid");
		ConfigHolder holder = new ConfigHolder();
		holder.setName(key);
		holder.setValue(value);
		holder.setType(type);
		if (LoggingFW.isDebugEnabled(this))
			LoggingFW.log(10000, this, "Adding: " + key + ", value: " + value);

		// Do not override existing configuration values.
		if (holders.get(key.toLowerCase()) == null) {
			holders.put(key.toLowerCase(), holder);
			return true;
		}
		return false;
	}

	/**
	 * @param key
	 */
	public boolean getBooleanValue(String key) {
		// Only the exact lower-case string true gives true; TRUE or a missing key give false.
		return getStringValue(key, "false").equals("true");
	}

	/**
	 * @param key
	 */
	public double getDoubleValue(String key) {
		// A missing key parses the empty string and throws NumberFormatException.
		return Double.parseDouble(getStringValue(key, ""));
	}

	/**
	 * @param key
	 */
	public double getDoubleValue(String key, double defaultValue) {
		try {
			return Double.parseDouble(getStringValue(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException nfe1) {
			return defaultValue;
		}
	}

	/**
	 * @param key
	 */
	public long getLongValue(String key) {
		// As with getDoubleValue(String), a missing or non-numeric value throws
		// NumberFormatException.
		return Long.parseLong(getStringValue(key, ""));
	}

	/**
	 * @param key
	 */
	public int getLongValue(String key, int defaultValue) {
		try {
			// Parses as int, so a stored value such as 3000000000, or a missing or non-numeric
			// one, returns defaultValue.
			return Integer.parseInt(getStringValue(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException nfe1) {
			return defaultValue;
		}
	}

	/**
	 * @param key
	 */
	public String getStringValue(String key) {
		return getStringValue(key, "");
	}

	/**
	 * @param key
	 * @param defaultValue
	 */
	public String getStringValue(String key, String defaultValue) {
		ConfigHolder holder = (ConfigHolder) holders.get(key.toLowerCase());
		if (holder == null)
			return defaultValue;
		else
			return holder.getValue();
	}

	/**
	 * Returns the singleton instance.
	 */
	public static AppConfig getInstance() {
		if (instance == null)
			instance = new AppConfig();
		return instance;
	}

	/**
	 * Returns the live table, not a copy; the adapter's saveConfig iterates its values.
	 */
	public Map getHolders() {
		return holders;
	}

	public boolean saveConfig() {
		AppConfigAdapter adapter = new AppConfigAdapter();
		return adapter.saveConfig(this);
	}

	/**
	 * @param key
	 * @param value
	 */
	public boolean setConfigValue(String key, String value) throws InvalidInputException {
		// Only parameters already in the table can be set. String parameters accept any value.
		// When a type check fails, the exception is thrown before the old value is touched.
		ConfigHolder holder = (ConfigHolder) holders.get(key.toLowerCase());

		// Unknown parameters are not an error; the value is simply not set
		if (holder == null)
			return false;

		if (holder.getType() == ConfigHolder.CT_BOOLEAN)
			if (!value.equals("true") && !value.equals("false"))
				throw new InvalidInputException(value + " must be either true or false");
			else
				; // ok


		if (holder.getType() == ConfigHolder.CT_DOUBLE)
			try {
				Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				throw new InvalidInputException(value + " must be a valid double");
			}

		if (holder.getType() == ConfigHolder.CT_LONG)
			try {
				// Uses long parsing, so 3000000000 passes here even though getLongValue(String,
				// int) would later fall back to its default for that value.
				Long.parseLong(value);
			} catch (NumberFormatException nfe) {
				throw new InvalidInputException(value + " must be a valid Integer");
			}

		holder.setValue(value);
		return true;
	}


}
