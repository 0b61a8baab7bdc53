package com.velronia.sradef.config;

import com.velronia.commons.b.MessageReceiver;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**************************************************************************************************
 * Server properties
 **************************************************************************************************/
public class AppConfig {

	/**
	 * Listeners are notified in the order they were added, once per saveConfig call, whether or
	 * not the save succeeded.
	 */
	private List saveListeners = new java.util.ArrayList();

	/**=======================*
	 * CONSTANTS             *
	 *=======================*/
	public final static int DBTYPE_EMBEDDED 		= 1;			// embedded database is used

	public final static int DBTYPE_NETWORKED		= 2;			// networked database instance is used

	/**=======================*
	 * LOCAL VARIABLES       *
	 *=======================*/
	private Hashtable holders;		// lower case parameter name to ConfigHolder

	/**=======================*
	 * GLOBAL VARIABLES      *
	 *=======================*/
	private static AppConfig instance = null;

	/**=======================*
	 * METHODS               *
	 *=======================*/
	/**
	 * @return				An instance of this class
	 */
	public static AppConfig getInstance() {
		// Lazy creation with no synchronization; two threads arriving together could each build an
		// instance and read the file twice.
		if( instance == null ) {
			instance = new AppConfig();
		}
		return instance;
	}

	/**
	 * Private Constructor
	 */
	private AppConfig () {
		// The holders table must exist before readConfig runs, because the adapter fills this
		// instance through addConfigValue.
		holders = new Hashtable(51);
		AppConfigAdapter adapter = new AppConfigAdapter();

		// READ CONFIGURATION FROM FILE, OVERWRITING LOCAL SETTINGS
		if( !adapter.readConfig(this) ) {
			// On a failed read a default file is written, only where no file exists, then read
			// once more; a second failure ends the process.
			LoggingFW.log(LoggingFW.INFO, this, "Could not read configuration file. Generating default configuration" );
			if( !new File(AppConfigAdapter.getConfigFilePath()).exists() ) {
				adapter.saveConfig(this);
			}
			if( !adapter.readConfig(this) ) {
				LoggingFW.log(LoggingFW.CRITICAL, this, "Could not read configuration file. Server will now exit" );
				// Exit status 0 is used here even though startup failed.
				System.exit(0);
			}
		}

		addDefaults();
	}

	/**
	 * Adds the default values for parameters that are not in the file
	 */
	private void addDefaults() {
		// ADD DEFAULTS FOR PARAMETERS THAT ARE NOT IN THE FILE
		try {
			// The defaults are added after the file is read, and addConfigValue never replaces an
			// existing key, so file values always win over these.
			addConfigValue("jvmPath", "", ConfigHolder.CT_STRING);
			addConfigValue("ntServiceCommand", "", ConfigHolder.CT_STRING);
			addConfigValue("vmParams", "", ConfigHolder.CT_STRING);
			addConfigValue("httpIP", "", ConfigHolder.CT_STRING);
			// httpPort defaults to an empty string with integer type, so getIntValue falls back to
			// its default and getLongValue(String) throws NumberFormatException until a value is
			// set.
			addConfigValue("httpPort", "", ConfigHolder.CT_LONG);
			addConfigValue("httpPort2", "-1", ConfigHolder.CT_LONG);
			addConfigValue("httpPortSSL", "-1", ConfigHolder.CT_LONG);
			addConfigValue("defaultOperation", "0",	ConfigHolder.CT_STRING);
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
		} catch (InvalidInputException e) {
			// IT CAN NEVER COME HERE BECAUSE THE TYPES ARE CORRECT, ASSUMING THE CODE DOESN'T HAVE A BUG
			return;
		}
	}

	/**
	 * @param name			the parameter name
	 * @param value			the parameter value
	 * @param type			the parameter type: 1 string, 2 integer, 3 double, 4 boolean
	 * @return				true if the parameter was added. false if the parameter already existed
	 * @throws				Invalid input exception, if parameter type is not one of the accepted types
	 */
	public boolean addConfigValue(String name, String value, short type) throws InvalidInputException {
		// Only types 1 to 4 are accepted; the value itself is not checked against the type here,
		// unlike setConfigValue.
		if( type != ConfigHolder.CT_BOOLEAN && type != ConfigHolder.CT_DOUBLE &&
			type != ConfigHolder.CT_LONG && type != ConfigHolder.CT_STRING ) {
			throw new InvalidInputException("Parameter type is invalid");
		}

		// ADD TO HASH MAP
		ConfigHolder holder = new ConfigHolder();		// put all the data into a container
		holder.setName(name);
		holder.setValue(value);
		holder.setType(type);
		if( LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log( LoggingFW.DEBUG, this, "Adding: " + name + ", value: " + value );
		}

		// Keys are stored lower case, so "HttpPort" and "httpport" are one parameter; a second add
		// keeps the first holder and returns false.
		if( holders.get( name.toLowerCase() ) == null ) {
			holders.put( name.toLowerCase(), holder );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds an object that need notifications when a parameter is saved
	 * @param listener
	 */
	public void addSaveListeners(MessageReceiver listener) {
		this.saveListeners.add(listener);
	}

	/**
	 * @param value			the parameter name
	 * @return				the boolean value of the parameter in the config file
	 */
	public boolean getBooleanValue( String value ) {
		// Only the exact lower case string "true" counts; "TRUE", "yes" or a missing parameter all
		// give false.
		String temp = getStringValue( value, "false" );
		return temp.equals("true");
	}

	/**
	 * @param value			the parameter name
	 * @return				the double value of the parameter in the config file
	 */
	public double getDoubleValue( String value ) {
		// A missing parameter yields "", so this throws NumberFormatException instead of returning
		// a default.
		String temp = getStringValue( value, "" );
		return Double.parseDouble( temp );
	}

	/**
	 * @param value			the parameter name
	 * @param defaultValue	the default value to be returned in case of errors
	 * @return				the double value of the parameter in the config file. Default value if not found or error
	 */
	public double getDoubleValue( String value, double defaultValue ) {
		try {
			// The default is turned into text and parsed back, so a missing parameter returns the
			// default through the normal parse path.
			String temp = getStringValue( value, String.valueOf( defaultValue ) );
			return Double.parseDouble( temp );
		} catch( NumberFormatException e ) {
			return defaultValue;
		}
	}

	/**
	 * @return				private data
	 */
	public Map getHolders() {
		// The live table is returned, not a copy; changes through it bypass the type checks of
		// setConfigValue.
		return holders;
	}

	/**
	 * @param value			the parameter name
	 * @return				the long value of the parameter in the config file
	 */
	public long getLongValue( String value ) {
		// A missing or non-numeric parameter throws NumberFormatException.
		return Long.parseLong( getStringValue( value, "" ) );
	}

	/**
	 * @param value			the parameter name
	 * @param defaultValue	the default value to be returned in case of errors
	 * @return				the long value of the parameter in the config file. Default value if not found or error
	 */
	public long getLongValue( String value, long defaultValue ) {
		try {
			String temp = getStringValue( value, String.valueOf( defaultValue ) );
			return Long.parseLong( temp );
		} catch( NumberFormatException e ) {
			return defaultValue;
		}
	}

	/**
	 * @param parameter		the parameter name
	 * @param defaultValue	the default value to be returned in case of errors
	 * @return				the integer value of the parameter in the config file. Default value if not found or error
	 */
	public int getIntValue(String parameter, int defaultValue) {
		try {
			// A stored value such as "-1" parses normally; an empty or out of int range value, for
			// example "3000000000", falls back to the default.
			String temp = getStringValue( parameter, String.valueOf( defaultValue ) );
			return Integer.parseInt( temp );
		} catch( NumberFormatException e ) {
			return defaultValue;
		}
	}

	/**
	 * @param parameter		the parameter name
	 * @return				string value of a stored parameter
	 */
	public String getStringValue( String parameter ) {
		return getStringValue( parameter, "" );
	}

	/**
	 * @param value				the parameter name
	 * @param defaultValue		the default value to be returned if the parameter is not found
	 * @return				string value of a stored parameter. Default value if not found
	 */
	public String getStringValue( String value, String defaultValue ) {
		ConfigHolder temp = (ConfigHolder) holders.get( value.toLowerCase() );
		if( temp == null ) {
			return defaultValue;
		} else {
			return temp.getValue();
		}
	}

	/**
	 * Reads configuration information from Xml, discarding all manual changes made
	 * till that point.
	 * @return				true, if configuration was loaded successfully from Xml
	 */
	public boolean reloadFromDisk() {
		// The old table is dropped before reading; the defaults are added again afterwards for
		// parameters that the file does not contain.
		holders = new Hashtable(51);
		AppConfigAdapter aca = new AppConfigAdapter();
		boolean read = aca.readConfig( this );
		addDefaults();
		return read;
	}

	/**
	 * This method saves the configuration to disk
	 * @return				true if saved successfully
	 */
	public boolean saveConfig() {
		AppConfigAdapter aca = new AppConfigAdapter();
		boolean saved = aca.saveConfig( this );

		// NOTIFY LISTENERS: 2 WHEN SAVED, 3 WHEN SAVING FAILED
		for (int i = 0; i < this.saveListeners.size(); i++) {
			// Listeners get message 2 on success and 3 on failure, and are told even when the save
			// failed.
			if( saved ) {
				((MessageReceiver) this.saveListeners.get(i)).onMessage(2, this);
			} else {
				((MessageReceiver) this.saveListeners.get(i)).onMessage(3, this);
			}
		}
		return saved;
	}

	/**
	 * Changes the value of the configuration parameter. If the parameter doesn't exist,
	 * then no changes made and false returned
	 * @param parameter			the parameter name
	 * @param value				the parameter value
	 * @return					true if the parameter value was updated. false, if the parameter is not found
	 * @throws					InvalidInputException, if the parameter value is not valid for the given type
	 */
	public boolean setConfigValue( String parameter, String value ) throws InvalidInputException {
		ConfigHolder temp = (ConfigHolder) holders.get(parameter.toLowerCase());
		if( temp == null ) {
			return false;
		}
		// Boolean values must be exactly "true" or "false" in lower case.
		if( temp.getType() == ConfigHolder.CT_BOOLEAN && !value.equals("true") && !value.equals("false")) {
			throw new InvalidInputException(value + " must be either true or false");
		}
		if( temp.getType() == ConfigHolder.CT_DOUBLE ) {
			try {
				Double.parseDouble(value);
			} catch (NumberFormatException e) {
				throw new InvalidInputException(value + " must be a valid double");
			}
		}
		// Integer type is checked with Long.parseLong, so values beyond int range such as
		// 3000000000 are accepted here but make getIntValue return its default.
		if( temp.getType() == ConfigHolder.CT_LONG ) {
			try {
				Long.parseLong(value);
			} catch (NumberFormatException e) {
				throw new InvalidInputException(value + " must be a valid Integer");
			}
		}
		// Only the value changes; the name and type set when the parameter was added stay as they
		// were.
		temp.setValue(value);
		return true;
	}

}
