package com.velronia.config;

import com.velronia.logging.ActivityLog;
import com.velronia.xml.XmlConfigReader;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lazily created singleton reading users and, optionally, roles from umap.dat in the data
 * directory.
 */
public final class UserStore extends XmlConfigReader
{
  private List users;
  private List roles;
  private boolean rolesEnabled = false;
  private static final String filePath;
  private static UserStore instance;
  
  static
  {
    // The path is fixed at class load, so changes to the data path afterwards are not seen.
    filePath = new StringBuilder().append(StaticConfig.getInstance().getDataDirectory()).append("umap.dat").toString();
    instance = null;
  }
  
  private UserStore() {
    users = new Vector(10);
    roles = new Vector(10);
    new Vector(10);
    load();

  }
  
  public static UserStore getInstance()
  {
    if (instance == null) {
      instance = new UserStore();
    }
    return instance;
  }
   
  private boolean load() {
    if (!new File(filePath).exists()) {
      return false;
    }
    if (!loadFromPath(filePath)) {
      return false;
    }
    
    String rolesValue = getDocElementTextOrDefault("rolesEnabled", "false");
    rolesEnabled = rolesValue.equals("true");
    try
    {
      Node localNode1 = findDocElement("users", 2);
      NodeList localNodeList = localNode1.getChildNodes();
      
      // Names already added, used to skip duplicate users.
      Set localSet = new HashSet();
      for (int i = 0; i < localNodeList.getLength(); i++) {
        Node localNode2;
        if ((localNode2 = localNodeList.item(i)).getNodeType() == 1) {
          Element localElement;
          // All four attributes must exist; their values other than name are parsed but not
          // stored.
          if (((localElement = (Element)localNode2).hasAttribute("name")) && (localElement.hasAttribute("password")) && (localElement.hasAttribute("encrypted")) && (localElement.hasAttribute("level")))
          {


            User localUser;
            (localUser = new User(this)).name = localElement.getAttribute("name");
            localElement.getAttribute("password");
            // A non-numeric level throws and ends the whole load, keeping users added so far.
            Integer.parseInt(localElement.getAttribute("level"));
            localElement.getAttribute("encrypted").equalsIgnoreCase("true");
            
            if (localElement.hasAttribute("allowedIP")) {
              localElement.getAttribute("allowedIP");
            }
            
            // Duplicate names are matched case-sensitively; the first occurrence wins.
            if (!localSet.contains(localUser.name))
            {

              localSet.add(localUser.name);
              users.add(localUser);
            } else {
              ActivityLog.log(20000, this, new StringBuilder().append("Skipping ").append(localUser.name).append(". It is a duplicate.").toString());
            }
          } else {
            ActivityLog.log(30000, this, "Incomplete parameter node found in XML. Will skip it");
          } }
      }
      // Roles are read only when rolesEnabled is exactly "true" and a roles node exists.
      if ((rolesEnabled) && ((localNode1 = findDocElement("roles", 2)) != null))
      {

        localNodeList = localNode1.getChildNodes();
        for (int i = 0; i < localNodeList.getLength(); i++) {
          Node localNode2;
          if ((localNode2 = localNodeList.item(i)).getNodeType() == 1) {
            Element localElement;
            if (((localElement = (Element)localNode2).hasAttribute("roleName")) && (localElement.hasAttribute("level")))
            {


              Role localRole;
              (localRole = new Role(this)).name = localElement.getAttribute("roleName");
              localRole.level = Integer.parseInt(localElement.getAttribute("level"));
              roles.add(localRole);

            }
            else
            {
              ActivityLog.log(30000, this, "Incomplete parameter node found in XML. Will skip it");
            }
          }
        }
      }
      return true;
    } catch (Exception localException2) {
      ActivityLog.log(40000, this, localException2.getMessage());
    }
    return false;
  }
  
  public static void reset()
  {
    // Replaces the instance by rereading the file from scratch.
    instance = new UserStore();
  }
}
