/*
 * Holds the application's typed configuration parameters in one lazily created instance, keyed by
 * lowercase name. The constructor loads values from the XML file through XmlConfigStore, then adds
 * built-in defaults; since addParameter never replaces an existing key, file values win. getString
 * underlies the typed getters, and setParameter validates against the stored type. Changes reach
 * disk only through saveAndNotify, which then calls every registered listener.
 */
package app.config;

import listeners.ConfigListener;
import com.velronia.a.error.ConfigException;
import logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Encapsulates application configuration parameters.
 */
public final class AppConfig
{
  private Hashtable<String,ParameterHolder> parameters;
  private List<ConfigListener> listeners;
  /**
   * Passed by reference to each XmlConfigStore created here, so this one set decides which values
   * are encoded on save.
   */
  private Set<String> encryptedNames;
  
  private static AppConfig instance = null;
  
  /**
   * All params are stored under the parameter name in lowercase format.
   */
  private AppConfig()
  {
    listeners = new ArrayList<ConfigListener>();
    encryptedNames = new HashSet<String>();
    
    this.parameters = new Hashtable<String,ParameterHolder>(51);
    XmlConfigStore sma = new XmlConfigStore(this.encryptedNames);
    // If the file is missing or unreadable, save writes the current, still empty table so the
    // second load can succeed; if that also fails the process exits.
    if (! sma.load(this))
    {
      Logger.log(Logger.INFO, this, "Could not read configuration file. Generating default configuration");
      sma.save(this);
      if (! sma.load(this))
      {
        Logger.log(Logger.CRITICAL, this, "Could not read configuration file. Server will now exit");
        System.exit(0);
      }
    }
    
    // Defaults only fill names the file did not supply: a file with httpPort 8080 keeps 8080. They
    // are not written to disk until saveAndNotify runs.
    try
    {
      addParameter("jvmPath", "", (short) 1);
      addParameter("ntServiceCommand", "", (short) 1);
      addParameter("vmParams", "", (short) 1);
      addParameter("httpIP", "", (short) 1);
      addParameter("httpPort", "", (short) 2);
      addParameter("httpPort2", "-1", (short) 2);
      addParameter("httpPortSSL", "-1", (short) 2);    // no ssl by default
      addParameter("defaultOperation", "0", (short) 1);
      addParameter("imagePath", "images/", (short) 1);  // this is the default
      addParameter("lastSelectedTab", "1", (short) 1);

      // SMTP 
      addParameter("smtpServer", "localhost", (short) 1);
      addParameter("smtpUser", "", (short) 1);
      addParameter("smtpPassword", "", (short) 1);
      addParameter("smtpPort", "25", (short) 2);
      addParameter("smtpSecurity", "None", (short) 1);
      addParameter("mimicHtmlFiles", "true", (short) 4);

      addParameter("emailServerWebServiceHost", "localhost", (short) 1);
      addParameter("emailServerWebServicePort", "7860", (short) 2);
    }
    catch (ConfigException ce)
    {
      /* IGNORE */
    }
  }
  
  /**
   * Parameter types: 1=string, 2=integer, 3=double, 4=boolean.
   *
   * @param name parameter name; it is stored in lowercase
   * @return whether the parameter was added (false if it already exists)
   */
  public final boolean addParameter(String name, String initialValue, short type) throws ConfigException
  {
    if (type != 4 && type != 3 && type != 2 && type != 1)
      throw new ConfigException("Parameter type is invalid");

    ParameterHolder oneHolder = new ParameterHolder();
    oneHolder.setName(name);
    oneHolder.setValue(initialValue);
    oneHolder.setType(type);
    
    if (Logger.isLoggable(this))
    {
      Logger.log(Logger.DEBUG, this, "Adding: " + name + ", value: " + initialValue);
    }
    // Lookup is case-insensitive: after adding "HttpPort" as "80", adding "httpport" returns false
    // and "80" stays; the holder keeps the original-case name.
    if (this.parameters.get(name.toLowerCase()) == null)
    {
      this.parameters.put(name.toLowerCase(), oneHolder);
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Returns <code>true</code> if it is "true". Else returns <code>false</code>.
   */
  public final boolean getBoolean(String name)
  {
    // The match is exact and case-sensitive, so "TRUE" or a missing parameter both give false.
    return this.getString(name, "false").equals("true") ? true : false;
  }
  
  public final Map<String,ParameterHolder> getParameters()
  {
    // Returns the live table rather than a copy; XmlConfigStore.save iterates its values.
    return this.parameters;
  }
  
  public final int getInt(String name, int defValue)
  {
    try
    {
      // A missing parameter yields the default as text, which parses back to itself; non-numeric
      // text or a value beyond int range such as "3000000000" also gives defValue.
      return Integer.parseInt(this.getString(name, String.valueOf(defValue)));
    }
    catch (NumberFormatException ne)
    {
      return defValue;
    }
  }
  
  public final String getStringOrEmpty(String name)
  {
    return this.getString(name, "");
  }  

  public final String getString(String name, String defValue)
  {
    ParameterHolder oneHolder = null;
    if ((oneHolder = this.parameters.get(name.toLowerCase())) == null)
    {
      return defValue;
    }
    else
    {
      return oneHolder.getValue();
    }
  }

  public final boolean reload()
  {
    // The table is replaced before loading, so constructor defaults are not re-added and a failed
    // load leaves it empty or partly filled.
    this.parameters = new Hashtable<String,ParameterHolder>(51);
    XmlConfigStore sma = new XmlConfigStore(this.encryptedNames);
    return sma.load(this);
  }
  
  public final boolean saveAndNotify()
  {
    XmlConfigStore sma = new XmlConfigStore(this.encryptedNames);
    sma.save(this);
    
    // Notify all listeners
    boolean success = true;
    
    // Listeners are called in registration order, each with code 2 and this instance.
    for (int i = 0; i < this.listeners.size(); i++)
    {
      if (success)
      {
        this.listeners.get(i).configChanged(2, this);
      }
      else
      {
        this.listeners.get(i).configChanged(3, this);
      }
    }

    return true;
  }
  
  /**
   * Sets the value of an existing parameter after validating it against the parameter type.
   *
   * @return false if the parameter does not exist
   */
  public final boolean setParameter(String name, String newValue) throws ConfigException
  {
    ParameterHolder oneHolder = null;
    // Unknown names return false instead of creating the parameter.
    if ((oneHolder = this.parameters.get(name.toLowerCase())) == null)
    {
      return false;
    }
    else if (oneHolder.getType() == 4)
    {
      if (! (newValue.equals("true") || newValue.equals("false")))
      {
        throw new ConfigException(newValue + " must be either true or false");
      }
    }
    
    if (oneHolder.getType() == 3)
    {
      try
      {
        Double.parseDouble(newValue);
      }
      catch (NumberFormatException ne)
      {
        throw new ConfigException(newValue + " must be a valid double");
      }
    }
    
    if (oneHolder.getType() == 2)
    {
      try
      {
        // Integers are checked with Long.parseLong, so any long-range value is accepted and stored
        // as given.
        Long.parseLong(newValue);
      }
      catch (NumberFormatException ne)
      {
        throw new ConfigException(newValue + " must be a valid Integer");
      }
    }
    
    oneHolder.setValue(newValue);
    return true;
  }
  
  /**
   * The first call runs the constructor, which reads the file and may exit the process.
   */
  static public final AppConfig getInstance() {
    if (instance == null) {
      instance = new AppConfig();
    }

    return instance;
  }
}
