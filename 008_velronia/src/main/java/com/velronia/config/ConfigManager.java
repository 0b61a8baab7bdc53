/*
 * Holds the application's runtime settings in a lazily created singleton, keyed by lower-cased
 * name in a Hashtable of ConfigParameter entries. The constructor asks XmlConfigStore to fill the
 * table from the settings file. If that read fails, it writes a file and reads again. It then adds
 * built-in defaults, which only land where the file left a name undefined. Readers go through
 * getString, on which getInt and getBoolean build. setParameter checks a new value against the
 * stored type before replacing it. saveAndNotify writes the table back through XmlConfigStore and
 * then calls each listener in the list.
 */
package com.velronia.config;

import listeners.ConfigListener;
import com.velronia.a.error.ConfigException;
import com.velronia.logging.ActivityLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class ConfigManager
{
	  /**
	   * Maps each lower-cased parameter name to its ConfigParameter. reload swaps in a new table,
	   * so a map obtained earlier from getParameters no longer reflects the manager after it.
	   */
	  private Hashtable parameters;
	  private List listeners = new ArrayList();
	  private static ConfigManager instance = null;

	  
	  /**
	   * The first call builds the manager, which reads the settings file. Later calls return that
	   * same object.
	   */
	  public static ConfigManager getInstance()
	  {
	    if (instance == null)
	      instance = new ConfigManager();
	    return instance;
	  }
	  
	  private ConfigManager() {
	    parameters = new Hashtable(51, 0.75F);
	    
	    XmlConfigStore store;
	    // If the first read fails, the current table is written out to create the file and read
	    // once more. A second failure logs a critical message and ends the process with exit
	    // status 0.
	    if (!(store = new XmlConfigStore()).load(this))
	    {
	      ActivityLog.log(ActivityLog.INFO, this, "Could not read configuration file. Generating default configuration");
	      store.save(this);
	      if (!store.load(this))
	      {
	        ActivityLog.log(ActivityLog.CRITICAL, this, "Could not read configuration file. Server will now exit");
	        System.exit(0);
	      }
	    }
	    // Defaults only take effect for parameters the file did not define.
	    try {
	      // Type codes follow setParameter's checks: 2 must parse as a long, 3 as a double, 4 must
	      // be true or false, and 1 is unchecked text.
	      addParameter("jvmPath", "", (short)1);
	      addParameter("ntServiceCommand", "", (short)1);
	      addParameter("vmParams", "", (short)1);
	      addParameter("httpIP", "", (short)1);
	      addParameter("httpPort", "", (short)2);
	      addParameter("httpPort2", "-1", (short)2);
	      addParameter("httpPortSSL", "-1", (short)2);
	      addParameter("defaultOperation", "0", (short)1);
	      addParameter("imagePath", "images/", (short)1);
	      addParameter("lastSelectedTab", "1", (short)1);
	      addParameter("smtpServer", "localhost", (short)1);
	      addParameter("smtpUser", "", (short)1);
	      addParameter("smtpPassword", "", (short)1);
	      addParameter("smtpPort", "25", (short)2);
	      addParameter("smtpSecurity", "None", (short)1);
	      
	      addParameter("mimicHtmlFiles", "true", (short)4);
	      addParameter("emailServerWebServiceHost", "localhost", (short)1);
	      addParameter("emailServerWebServicePort", "7860", (short)2);
	    } catch (ConfigException e) {}
	  }
	  
	
	  /**
	   * Stores a new parameter unless its lower-cased name is already present. A duplicate returns
	   * false and the first value stays, which is why file values win over the constructor's
	   * defaults. For example, adding smtpPort after the file defined SMTPPORT returns false.
	   */
	  public final boolean addParameter(String name, String value, short type)
	    throws ConfigException
	  {
	    // Only type codes 1 to 4 are accepted.
	    if ((type != 4) && (type != 3) && (type != 2) && (type != 1))
	    {
	      throw new ConfigException("Parameter type is invalid");
	    }
	    
	    ConfigParameter param;
	    (param = new ConfigParameter()).setName(name);
	    param.setValue(value);
	    param.setType(type);
	    if (ActivityLog.isDebugEnabled(this)) {
	      ActivityLog.log(ActivityLog.DEBUG, this, new StringBuilder().append("Adding: ").append(name).append(", value: ").append(value).toString());
	    }
	    if (parameters.get(name.toLowerCase()) == null)
	    {
	      parameters.put(name.toLowerCase(), param);
	      return true;
	    }
	    return false;
	  }
	  
	  
	  public final boolean getBoolean(String name)
	  {
	    // Only the exact text true gives true. A missing parameter, TRUE or yes all give false.
	    return getString(name, "false").equals("true");
	  }
	  
	  public final Map getParameters()
	  {
	    // Returns the table field itself, which XmlConfigStore.save iterates to write the file.
	    return parameters;
	  }
	  
	  public final int getInt(String name, int defaultValue) {
	    try {
	      // A missing name falls back to the default through getString. A stored value that is not
	      // an int also yields the default: with httpPort at its built-in empty text,
	      // getInt("httpPort", 80) returns 80.
	      return Integer.parseInt(getString(name, String.valueOf(defaultValue)));
	    } catch (NumberFormatException e) {}
	    return defaultValue;
	  }
	  

	  public final String getString(String name)
	  {
	    return getString(name, "");
	  }
	  
	  public final String getString(String name, String defaultValue)
	  {
	    ConfigParameter param;
	    // Lookup ignores case because keys are stored lower-cased, so getString("HTTPPORT") finds
	    // httpPort.
	    if ((param = (ConfigParameter)parameters.get(name.toLowerCase())) == null)
	      return defaultValue;
	    return param.getValue();
	  }
	  


	  public final boolean reload()
	  {

	    // The table is emptied first, so afterwards only the file's entries exist; the
	    // constructor's defaults are not added again.
	    parameters = new Hashtable(51, 0.75F);

	    return new XmlConfigStore().load(this);
	  }
	  
	 
	  public final boolean saveAndNotify()
	  {
	    // The table is written to the settings file before any listener runs, and each listener
	    // then receives this manager.
	    new XmlConfigStore().save(this);
	    
	    int i = 1;
	    for (int j = 0; j < listeners.size(); j++) {
	      if (i != 0) {
	        ((ConfigListener)listeners.get(j)).configChanged(2, this);
	      } else {
	        ((ConfigListener)listeners.get(j)).configChanged(3, this);
	      }
	    }
	    return true;
	  }
	  

	  /**
	   * Changes the value of an existing parameter only; an unknown name returns false and adds
	   * nothing. A value that does not fit the stored type throws ConfigException and leaves the
	   * old value in place.
	   */
	  public final boolean setParameter(String name, String value)
	    throws ConfigException
	  {
	    ConfigParameter param;
	    if ((param = (ConfigParameter)parameters.get(name.toLowerCase())) == null)
	    {
	      return false;
	    }
	    
	    if ((param.getType() == 4) && (!value.equals("true")) && (!value.equals("false")))
	    {
	      throw new ConfigException(new StringBuilder().append(value).append(" must be either true or false").toString());
	    }
	    

	    if (param.getType() == 3) {
	      try
	      {
	        Double.parseDouble(value);
	      } catch (NumberFormatException e) {
	        throw new ConfigException(new StringBuilder().append(value).append(" must be a valid double").toString());
	      }
	    }
	    // Type 2 is checked with Long.parseLong, so 9999999999 is accepted here, while getInt
	    // would later return its default for it.
	    if (param.getType() == 2)
	    {
	      try {
	        Long.parseLong(value);
	      } catch (NumberFormatException e) {
	        throw new ConfigException(new StringBuilder().append(value).append(" must be a valid Integer").toString());
	      }
	    }
	    param.setValue(value);
	    return true;
	  }
	}
