/*
 * Reads StaticConfig.xml from the data directory once, through a lazily created singleton, and
 * derives paths from the sradef.data.path system property. Loading runs in the constructor. When
 * the file is missing or does not load, the object keeps its initial values, and an exception
 * while reading elements is logged before load returns false. Of the values read, the RDBMS flag
 * is kept in a field. Each element under startups and cleanups adds a StartupTask to its list.
 */
package com.velronia.config;

import com.velronia.startup.StartupTask;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.xml.XmlConfigReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class StaticConfig extends XmlConfigReader
{
  
  private List startups;
  private boolean rdbmsEnabled;
  private List cleanups = new ArrayList(10);
 
  private static StaticConfig instance = null;
  
  public static StaticConfig getInstance() {
    if (instance == null) {
      instance = new StaticConfig();
    }
    return instance;
  }
  
  /**
   * The lists exist before load runs, so they are empty rather than null when the file is missing.
   */
  private StaticConfig() {
    startups = new ArrayList(10);
    

    load();
  }
  
  /**
   * Builds the data path followed by config and a separator. With the property set to /srv/data on
   * a system using "/", this gives /srv/data/config/.
   */
  public final String getDataDirectory() {
    return new StringBuilder().append(getDataPath()).append("config").append(CommonUtils.FILE_SEPARATOR).toString();
  }
  
  // Base data path from the system property; empty when unset.
  public static String getDataPath() {
    String property;
    if ((property = System.getProperty("sradef.data.path", "")).isEmpty()) {
      return property;
    }
    // A set value gets one separator appended, so /srv/data becomes /srv/data/.
    return new StringBuilder().append(property).append(CommonUtils.FILE_SEPARATOR).toString();
  }
  
  public final boolean isRdbmsEnabled() {
    return rdbmsEnabled;
  }

  private boolean load()
  {
    String configPath = new StringBuilder().append(getDataDirectory()).append("StaticConfig.xml").toString();
    // With no file, load returns false and rdbmsEnabled stays false.
    if (!new File(configPath).exists()) {
      return false;
    }
    if (!loadFromPath(configPath)) {
      return false;
    }
    try
    {

      getDocElementText("applicationTitle");
      getDocElementTextOrDefault("controllerPath", "FrontController");
      // Any text other than exactly false turns the flag on.
      rdbmsEnabled = (!getDocElementText("rdbmsEnabled").equals("false"));
      getDocElementText("vmParams");
      getDocElementText("dbDriver");
      getDocElementText("dbPassword");
      getDocElementInt("dbPort", 4401);
      getDocElementText("dbName");
      getDocElementText("dbShutdownUrl");
      getDocElementText("dbUrl");
      getDocElementText("dbUser");
      getDocElementInt("dbType", 2);
      getDocElementText("dynamicPages").equals("true");
      getDocElementTextOrDefault("dynamicPath", "dynamicFiles");
      getDocElementText("versionCheckUrl");
      getDocElementText("patchOneUrl");
      getDocElementText("patchTwoUrl");
      getDocElementText("operationFilter");
      getDocElementText("hostBased").equals("true");
      getDocElementText("sslEnabled").equals("true");
      getDocElementText("ajpEnabled").equals("true");
      getDocElementText("initializeDbAtStartup").equals("true");
      getDocElementText("valveClassName");
      getDocElementText("perlPath");
      
  
      Element element;
      Node startupsNode = findDocElement("startups", 3);
      NodeList startupNodes = startupsNode.getChildNodes();
      for (int i = 0; i < startupNodes.getLength(); i++) { Node node;
        // Only element children count; whitespace text between tags is skipped, and each element
        // adds one StartupTask.
        if ((node = startupNodes.item(i)).getNodeType() == Node.ELEMENT_NODE)
        {
          element = (Element)node; 
          StartupTask task = new StartupTask();
          element.getAttribute("class");
          if (element.hasAttribute("threaded"))
            element.getAttribute("threaded").equalsIgnoreCase("true");
          startups.add(task);
        }
      }
      
      Node cleanupsNode = findDocElement("cleanups", 3);
      NodeList cleanupNodes = cleanupsNode.getChildNodes();
      for (int j = 0; j < cleanupNodes.getLength(); j++) { Node node;
        // Same rule as for startups: one task per element child of cleanups.
        if ((node = cleanupNodes.item(j)).getNodeType() == Node.ELEMENT_NODE) { Element cleanupElement;
          cleanupElement = (Element)node; 
          StartupTask task = new StartupTask();
          cleanupElement.getAttribute("class");
          cleanups.add(task); }
      }
      return true;
    } catch (Exception e) {
      ActivityLog.log(ActivityLog.ERROR, this, e.getMessage()); }
    return false;
  }
}
