/*
 * Reads user and role entries from umap.dat in the client configuration folder into a lazily
 * created singleton. The constructor calls load once, and reset builds a fresh instance that
 * rereads the file. Only user names are kept, with duplicates dropped. Roles are read only when
 * the file's rolesEnabled element is exactly "true".
 */
package app.config;

import com.velronia.syncrify.client.ClientEnvironment;
import app.crypt.ClientUtils;
import app.xml.XmlDocument;
import logging.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class UserStore extends XmlDocument {
  final class User {
    private String name;
  }

  public final class Role {
    private String name;
    private int level;
    @Override
    public final String toString() {
      return name + " - " + level;
    }
  }

  private static final String userFile;

  static {
    // Resolved once when the class initializes, so a later change of the configuration folder is
    // not seen.
    userFile = ClientEnvironment.getInstance().getConfigFolder() + "umap.dat";
  }

  private static UserStore instance = null;

  private boolean rolesEnabled = false;
  private List<User> users = new Vector<User>(10);
  private List<Role> roles = new Vector<Role>(10);

  private UserStore() {
    users = new Vector<User>(10);
    load();
  }

  static public final UserStore getInstance() {
    if (instance == null) {
      instance = new UserStore();
    }

    return instance;
  }

  /**
   * Returns whether the user file was read.
   */
  private boolean load() {
    // A missing file is not an error: load returns false and both lists stay empty.
    if (! new File(userFile).exists()) {
      return false;
    }

    if (! loadFileByName(userFile)) {
      return false;
    }

    rolesEnabled = getElementTextOrDefault("rolesEnabled", "false").equals("true");

    try {
      // If the users element is absent, the null node throws inside the try and load returns
      // false.
      Node node = findElement("users", 2);
      User oneHolder;
      Node child;
      Element e;

      NodeList children = node.getChildNodes();
      Set<String> userNames = new HashSet<String>();
      for (int i = 0; i < children.getLength(); i++) {
        if ((child = children.item(i)).getNodeType() == Node.ELEMENT_NODE) {
          e = (Element)child;
          // Entries lacking any of the four required attributes are logged and skipped rather than
          // failing the load.
          if (! e.hasAttribute("name") || ! e.hasAttribute("password") || ! e.hasAttribute("encrypted") || ! e.hasAttribute("level")) {
            Logger.log(Logger.WARN, this, "Incomplete parameter node found in XML. Will skip it");
            continue;
          }
          oneHolder = new User();
          oneHolder.name = e.getAttribute("name");
          e.getAttribute("password");
          // A non-numeric level throws here and ends the whole load with false; users added before
          // it stay in the list.
          Integer.parseInt(e.getAttribute("level"));
          e.getAttribute("encrypted").equalsIgnoreCase("true");
          if (e.hasAttribute("allowedIP")) {
            e.getAttribute("allowedIP");
          }
          if (e.hasAttribute("lmd")) {
            ClientUtils.parseLongOrDefault(e.getAttribute("lmd"), 0);
          }
          // Names compare exactly and case-sensitively; the first entry with a given name wins.
          if (! userNames.contains(oneHolder.name)) {
            userNames.add(oneHolder.name);
            users.add(oneHolder);
          } else {
            Logger.log(Logger.INFO, this, "Skipping " + oneHolder.name + ". It is a duplicate.");
          }
        }
      }

      if (rolesEnabled && (node = findElement("roles", 2)) != null) {
        NodeList childNodes = node.getChildNodes();
        Role role;
        for (int i = 0; i < childNodes.getLength(); i++) {
          if ((child = childNodes.item(i)).getNodeType() == Node.ELEMENT_NODE) {
            e = (Element)child;
            if (! e.hasAttribute("roleName") || ! e.hasAttribute("level")) {
              Logger.log(Logger.WARN, this, "Incomplete parameter node found in XML. Will skip it");
              continue;
            }
            role = new Role();
            role.name = e.getAttribute("roleName");
            role.level = Integer.parseInt(e.getAttribute("level"));
            roles.add(role);
          }
        }
      }
    } catch (Exception e) {
      Logger.log(Logger.ERROR, this, e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Replaces the singleton so the next getInstance sees the file as it is now.
   */
  public static void reset() {
    instance = new UserStore();
  }
}
