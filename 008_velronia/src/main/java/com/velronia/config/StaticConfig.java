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

/**
 * Lazily created singleton loaded from StaticConfig.xml in the data directory.
 */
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
  
  private StaticConfig() {
    startups = new ArrayList(10);
    

    load();
  }
  
  public final String getDataDirectory() {
    // Appends "config" and a separator to the data path, e.g. "/data/" gives "/data/config/".
    return new StringBuilder().append(getDataPath()).append("config").append(CommonUtils.FILE_SEPARATOR).toString();
  }
  
  // Base data path from the system property; empty when unset.
  public static String getDataPath() {
    String property;
    // An empty result makes every data file path relative to the working directory.
    if ((property = System.getProperty("sradef.data.path", "")).isEmpty()) {
      return property;
    }
    return new StringBuilder().append(property).append(CommonUtils.FILE_SEPARATOR).toString();
  }
  
  public final boolean isRdbmsEnabled() {
    return rdbmsEnabled;
  }

  private boolean load()
  {
    String configPath = new StringBuilder().append(getDataDirectory()).append("StaticConfig.xml").toString();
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
      // Any value other than exactly "false", including absent, enables the database.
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
      
  
      Element localElement;
      // If the startups node is missing, the exception is logged and load returns false, skipping
      // cleanups.
      Node localNode1 = findDocElement("startups", 3);
      NodeList localNodeList = localNode1.getChildNodes();
      for (int i = 0; i < localNodeList.getLength(); i++) { Node localNode2;
        if ((localNode2 = localNodeList.item(i)).getNodeType() == 1)
        {
          localElement = (Element)localNode2; 
          StartupTask localStartupTask = new StartupTask();
          localElement.getAttribute("class");
          if (localElement.hasAttribute("threaded"))
            localElement.getAttribute("threaded").equalsIgnoreCase("true");
          // Each element adds one empty task; its class and threaded attributes are read but not
          // kept.
          startups.add(localStartupTask);
        }
      }
      
      Node localNode3 = findDocElement("cleanups", 3);
      NodeList localNodeList2 = localNode3.getChildNodes();
      for (int j = 0; j < localNodeList2.getLength(); j++) { Node localNode4;
        if ((localNode4 = localNodeList2.item(j)).getNodeType() == 1) { Element localElement2;
          localElement2 = (Element)localNode4; 
          StartupTask localStartupTask = new StartupTask();
          localElement2.getAttribute("class");
          cleanups.add(localStartupTask); }
      }
      return true;
    } catch (Exception localException2) {
      ActivityLog.log(40000, this, localException2.getMessage()); }
    return false;
  }
}
