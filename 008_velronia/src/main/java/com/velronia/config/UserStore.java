/*
 * Loads users, and roles when enabled, from umap.dat in the data directory into a lazily created
 * singleton; reset rebuilds it by reading the file again. The file path is fixed when the class is
 * first initialized, which also builds StaticConfig. load walks the users list, keeping complete
 * entries with a new name and logging the ones it skips. It then reads the roles list only when
 * rolesEnabled is true.
 */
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

public final class UserStore extends XmlConfigReader
{
  private List users;
  private List roles;
  private boolean rolesEnabled = false;
  private static final String filePath;
  private static UserStore instance;
  
  static
  {
    // Resolving the path here means StaticConfig is built during class initialization, before any
    // UserStore exists.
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
    // Only the exact text true enables roles.
    rolesEnabled = rolesValue.equals("true");
    try
    {
      Node listNode = findDocElement("users", 2);
      NodeList childNodes = listNode.getChildNodes();
      
      // Names already added, used to skip duplicate users.
      Set seenNames = new HashSet();
      for (int i = 0; i < childNodes.getLength(); i++) {
        Node node;
        if ((node = childNodes.item(i)).getNodeType() == Node.ELEMENT_NODE) {
          Element element;
          // A user needs all four attributes: name, password, encrypted and level. Lacking any one
          // logs a warning and skips the element.
          if (((element = (Element)node).hasAttribute("name")) && (element.hasAttribute("password")) && (element.hasAttribute("encrypted")) && (element.hasAttribute("level")))
          {


            User user;
            (user = new User(this)).name = element.getAttribute("name");
            element.getAttribute("password");
            // A level that is not an integer throws NumberFormatException. The outer catch logs it
            // and returns false, which ends the scan but keeps the users added before it.
            Integer.parseInt(element.getAttribute("level"));
            element.getAttribute("encrypted").equalsIgnoreCase("true");
            
            if (element.hasAttribute("allowedIP")) {
              element.getAttribute("allowedIP");
            }
            
            // Names compare case-sensitively, so Admin and admin are both kept while a second
            // admin is skipped.
            if (!seenNames.contains(user.name))
            {

              seenNames.add(user.name);
              users.add(user);
            } else {
              ActivityLog.log(ActivityLog.INFO, this, new StringBuilder().append("Skipping ").append(user.name).append(". It is a duplicate.").toString());
            }
          } else {
            ActivityLog.log(ActivityLog.WARN, this, "Incomplete parameter node found in XML. Will skip it");
          } }
      }
      // Roles are read only when they are enabled and the roles element is found. A role level
      // that is not an integer ends the load the same way as for users.
      if ((rolesEnabled) && ((listNode = findDocElement("roles", 2)) != null))
      {

        childNodes = listNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
          Node node;
          if ((node = childNodes.item(i)).getNodeType() == Node.ELEMENT_NODE) {
            Element element;
            if (((element = (Element)node).hasAttribute("roleName")) && (element.hasAttribute("level")))
            {


              Role role;
              (role = new Role(this)).name = element.getAttribute("roleName");
              role.level = Integer.parseInt(element.getAttribute("level"));
              roles.add(role);

            }
            else
            {
              ActivityLog.log(ActivityLog.WARN, this, "Incomplete parameter node found in XML. Will skip it");
            }
          }
        }
      }
      return true;
    } catch (Exception e) {
      ActivityLog.log(ActivityLog.ERROR, this, e.getMessage());
    }
    return false;
  }
  
  /**
   * Builds a new store from the file on each call. Callers holding the earlier instance keep its
   * old lists.
   */
  public static void reset()
  {
    instance = new UserStore();
  }
}
