package com.velronia.syncrify.users;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.LicenseChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This user manager loads the users from the UserMappings.xml file once and keeps them in memory. Changes are written
 * back with save()
 */
public class DefaultUserManager extends XmlConfig implements UserManager {

  /**
   * Holds DefaultUserHolder instances in file order, followed by any users added later.
   */
  private List users = new ArrayList();
  private static DefaultUserManager instance = null;

  public static DefaultUserManager getInstance() {
    if (instance == null) {
      // The first call reads UserMappings.xml from disk, and later calls reuse the same in-memory
      // list.
      instance = new DefaultUserManager();
    }
    return instance;
  }

  /**
   * Default and the only constructor
   */
  private DefaultUserManager() {
    loadUsers();
  }

  /**
   * @see com.velronia.syncrify.users.UserManager#addUser(com.velronia.syncrify.users.DefaultUserHolder)
   */
  public void addUser(DefaultUserHolder user) {
    // The user is appended with no duplicate or license-limit check. Nothing reaches disk until
    // save().
    this.users.add(user);

  }

  public void addUserProfile(String userName, String profile) {
    // stub
  }

  public DefaultUserHolder fetchUserHolder(String userName, String password) {
    for (int i = 0; i < this.users.size(); i++) {
      // Names match ignoring case, and the first match decides. A wrong password returns null
      // without looking at later entries.
      if (((DefaultUserHolder) this.users.get(i)).getLogin().equalsIgnoreCase(userName)) {
        // If password is passed as null, then this method behaves as if it was
        // checking a user that the "user" name exists. If password is not
        // null, then all that is checked if "user name" and "password" matches
        if (password == null) {
          return (DefaultUserHolder) this.users.get(i); // User exists, period!
        }
        // The password comparison is case-sensitive.
        if (((DefaultUserHolder) this.users.get(i)).getPassword().equals(password)) {
          return (DefaultUserHolder) this.users.get(i);
          // Password matched
        }
        return null; // Password did not match
      }
    }
    return null; // User name not found
  }

  /**
   * This method returns the set of repository paths of all the users
   */
  public Set getAllRepositories() {
    // Users that share a repository path add only one entry to the set.
    Set ss = new HashSet();
    for (int i = 0; i < this.users.size(); i++) {
      String repo = ((DefaultUserHolder) this.users.get(i)).getRepositoryPath();
      ss.add(repo);
    }
    return ss;
  }

  /**
   * This method returns a list of UserBean copies of all the users in memory
   */
  public List getAllUsers() {

    List copyOfUsers = new ArrayList();
    for (int i = 0; i < this.users.size(); i++) {

      // Populate clone
      UserBean bean = new UserBean();
      bean.setFullName(((DefaultUserHolder) this.users.get(i)).getFullName());
      bean.setLogin(((DefaultUserHolder) this.users.get(i)).getLogin());
      bean.setRepositoryPath(((DefaultUserHolder) this.users.get(i)).getRepositoryPath());
      // The count includes shared profile keys, because getProfiles(true) adds them by name.
      bean.setProfileCount(((DefaultUserHolder) this.users.get(i)).getProfiles(true).size());
      bean.setNumVersionsToKeep(((DefaultUserHolder) this.users.get(i)).getNumVersionsToKeep());
      bean.setDiskQuotaString(((DefaultUserHolder) this.users.get(i)).getDiskQuota());
      bean.setPassword(((DefaultUserHolder) this.users.get(i)).getPassword());
      // Compute disk space used for this user
      bean.setDiskUsed(new DiskUsageCalculator().computeDiskUsage((DefaultUserHolder) this.users.get(i)));
      bean.setDaysForDeleteRetention(((DefaultUserHolder) this.users.get(i)).getDaysForDeleteRetention());
      bean.setActive(((DefaultUserHolder) this.users.get(i)).isActive());
      bean.setSelFilter(((DefaultUserHolder) this.users.get(i)).getSelFilter());
      // Store the max allowed bandwidth in KBPS from user configuration file (UserMappings.xml)
      bean.setBandwidth(((DefaultUserHolder) this.users.get(i)).getRequiredBandwidthInKBPS());

      // Add the clone to the collection, copyOfUsers
      copyOfUsers.add(bean);
    }

    return copyOfUsers;
  }

  /**
   * This method returns the total user count
   */
  public int getTotalUserCount() {
    return this.users.size();
  }

  public String getUserConfigFileName() {
    return getConfigFilePath();
  }

  private static String getConfigFilePath() {
    return StaticConfig.getInstance().getConfigFolder() + "UserMappings.xml";
  }

  /**
   * This method returns TRUE if the user is valid. A password can be passed null. In this case, users are looked up
   * by name only. When name is found, the authentication is considered successful
   */
  public boolean isUserValid(String userName, String password, String ip) {

    final DefaultUserHolder user;
    // A null password means only the name is checked.
    if ((user = fetchUserHolder(userName, password)) == null) {
      return false;
    }
    else if (ip != null && ip.length() > 0) {
      return com.velronia.sradef.config.SecurityManager.searchForAllowedIP(user.getAllowedIPAddresses(), ip);
    }
    return true;
  }

  /**
   * @see com.velronia.syncrify.users.UserManager#modifyUser(com.velronia.syncrify.users.DefaultUserHolder)
   */
  public void modifyUser(DefaultUserHolder user) {

  }

  /**
   * Process UserMappings.xml and start adding the right kind of accounts
   */
  private boolean loadUsers() {

    // This is called before the existence check, so the check sees the file as restoreLastBackup
    // left it.
    restoreLastBackup(getConfigFilePath());

    // Check if the configFile exists
    File f = new File(getConfigFilePath());
    if (!f.exists()) {
      // A missing file leaves the list empty. The constructor ignores this return value.
      return false;
    }

    if (!readConfigFile(getConfigFilePath())) {
      return false;
    }

    Node userNode = goDeepAndGetElementNode("users", 2);

    new LicenseChecker();
    int maxUsers = LicenseChecker.getMaxClients();
    if (maxUsers <= 0) {
      // For example, a limit of 0 still loads exactly one user.
      maxUsers = 1; // If the max number of users is not defined, then only 1 is allowed
    }
    
    LicenseChecker lc = new LicenseChecker();
    if (lc.isFullLicense()) {
      // With a full license the limit cannot be reached, so every distinct user in the file is
      // loaded.
      maxUsers = Integer.MAX_VALUE - 1;
    }

    if (userNode != null) {
      Set s = new HashSet();
      NodeList nl = userNode.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) {
        Node n = nl.item(i);
        if (n.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }

        DefaultUserHolder user = new DefaultUserHolder();
        user.setAllowedIPAddresses(getEmbeddedNodeValue(n, "allowedIPAddress"));
        user.setLogin(getEmbeddedNodeValue(n, "login").trim());
        user.setPassword(getEmbeddedNodeValue(n, "password"));
        user.setFullName(getEmbeddedNodeValue(n, "fullName"));
        user.setRepositoryPath(getEmbeddedNodeValue(n, "repositoryPath").trim());
        user.setNumVersionsToKeep(getEmbeddedNodeValueInt(n, "numVersionsToKeep", 0));
        user.setDiskQuota(getEmbeddedNodeValue(n, "diskQuota", "-1"));
        user.setDaysForDeleteRetention(getEmbeddedNodeValueInt(n, "daysForDeleteRetention", 0));
        user.setRequiredBandwidthInKBPS(getEmbeddedNodeValueInt(n, "requiredBandwidthInKBPS", 0));
        // Only the exact text "true" marks a user active. "TRUE" or "yes" makes the user inactive,
        // and a missing element means active.
        user.setActive(getEmbeddedNodeValue(n, "active", "true").equals("true") ? true : false);
        user.setSelFilter(getEmbeddedNodeValue(n, "selFilter"));

        try {
          // A missing "cd" value defaults to the current time. A value that cannot be parsed is
          // logged and also replaced by the current time.
          user.setCreationDate(Long.parseLong(getEmbeddedNodeValue(n, "cd", System.currentTimeMillis() + "")));
        }
        catch (Exception e) {
          LoggingFW.log(LoggingFW.ERROR, this, "Unable to read value for 'cd'. XML file seems to be corrupted");
          user.setCreationDate(System.currentTimeMillis());
        }

        Element e;
        if ((e = (Element) goDeepAndGetElementNode(n, "password", 2)) != null) {
          String encrypted = e.getAttribute("encrypted");
          // A missing attribute gives an empty string, so the password is then used as stored,
          // without decrypting.
          if (encrypted.equals("true")) {
            user.setPassword(GenericUtils.decrypt(user.getPassword(), 16));
          }
        }

        // Check for duplicacy of user codes. Disregard the 2nd instance of same user
        if (!s.contains(user.getLogin())) {
          s.add(user.getLogin());
          this.users.add(user);
        }

        // Stop the process of reading if the total users added has reached the maximum allowed
        if (this.users.size() >= maxUsers) {
          break;
        }
      }
    }
    return true;
  }

  public void reload() {
    // The old list is dropped first, so if the file cannot be read the manager ends up with no
    // users.
    users = new ArrayList();
    loadUsers();
  }

  /**
   * @see com.velronia.syncrify.users.UserManager#removeUser(java.lang.String)
   */
  public void removeUser(String userName) {
    // The loop runs backwards so that remove(i) does not skip the next entry. Every
    // case-insensitive match is removed, and its repository folder is deleted from disk.
    for (int i = this.users.size() - 1; i >= 0; i--) {
      if (((DefaultUserHolder) this.users.get(i)).getLogin().equalsIgnoreCase(userName)) {
        File folderToDelete = ((DefaultUserHolder) this.users.get(i)).getFullRepositoryPath();
        GenericUtils.deleteFolder(folderToDelete);
        this.users.remove(i);
      }
    }
  }

  /**
   * This method stores all the users in memory as XML file
   */
  public boolean save() {

    LoggingFW.log(LoggingFW.DEBUG, "DefaultUserManager", "About to a save user config file. File name is " + getConfigFilePath());

    // Create a new XML document
    this.document = createNewDocument();

    // Create the root node
    Node configurationNode = this.document.createElement("Configuration");
    this.document.appendChild(configurationNode);

    Element z;
    Node userNode;

    // User holding Node
    Node allUsersNode = this.document.createElement("users");

    // Manage all the users
    for (int i = 0; i < this.users.size(); i++) {

      // Validate and extract only valid users
      if (((DefaultUserHolder) this.users.get(i)).getLogin() == null || ((DefaultUserHolder) this.users.get(i)).getLogin().trim().length() == 0) {
        // Users with a null or blank login are left out of the saved file.
        continue;
      }

      // Add individual user node
      userNode = this.document.createElement("user");

      // Get individual user details
      DefaultUserHolder userProp = (DefaultUserHolder) this.users.get(i);

      // Add user details to user node

      // login
      z = this.document.createElement("login");
      z.appendChild(this.document.createTextNode(userProp.getLogin()));
      userNode.appendChild(extraPadding(3));
      userNode.appendChild(z);

      // Full Name
      z = this.document.createElement("fullName");
      z.appendChild(this.document.createTextNode(userProp.getFullName()));
      userNode.appendChild(z);

      userNode.appendChild(extraPadding(3));

      // The password is stored encrypted; the attribute tells the loader to decrypt it
      Element e = this.document.createElement("password");
      // The attribute makes loadUsers decrypt the password. Both sides pass 16, and they must stay
      // the same for the round trip to work.
      e.setAttribute("encrypted", "true");
      e.appendChild(this.document.createTextNode(GenericUtils.encrypt(userProp.getPassword(), 16)));
      userNode.appendChild(e);

      userNode.appendChild(extraPadding(3));

      // Allowed IP addresses
      z = this.document.createElement("allowedIPAddress");
      z.appendChild(this.document.createTextNode(userProp.getAllowedIPAddresses()));
      userNode.appendChild(z);

      userNode.appendChild(extraPadding(3));

      // Repository path
      z = this.document.createElement("repositoryPath");
      z.appendChild(this.document.createTextNode(userProp.getRepositoryPath()));
      userNode.appendChild(z);

      userNode.appendChild(extraPadding(3));

      // Number of vesions to keep
      z = this.document.createElement("numVersionsToKeep");
      z.appendChild(this.document.createTextNode(userProp.getNumVersionsToKeep() + ""));
      userNode.appendChild(z);

      userNode.appendChild(extraPadding(3));

      // Creation date
      z = this.document.createElement("cd");
      z.appendChild(this.document.createTextNode(userProp.getCreationDate() + ""));
      userNode.appendChild(z);

      userNode.appendChild(extraPadding(3));

      // Disk Quota
      z = this.document.createElement("diskQuota");
      z.appendChild(this.document.createTextNode(userProp.getDiskQuota()));
      userNode.appendChild(z);

      userNode.appendChild(extraPadding(3));

      // Days for delete Retention
      z = this.document.createElement("daysForDeleteRetention");
      z.appendChild(this.document.createTextNode(userProp.getDaysForDeleteRetention() + ""));
      userNode.appendChild(z);

      userNode.appendChild(extraPadding(3));

      // Bandwidth
      z = this.document.createElement("requiredBandwidthInKBPS");
      z.appendChild(this.document.createTextNode(userProp.getRequiredBandwidthInKBPS() + ""));
      userNode.appendChild(z);

      userNode.appendChild(extraPadding(3));

      // State
      z = this.document.createElement("active");
      // The text is written as exactly "true" or "false", matching the exact comparison in
      // loadUsers.
      z.appendChild(this.document.createTextNode(userProp.isActive() == true ? "true" : "false"));
      userNode.appendChild(z);

      userNode.appendChild(extraPadding(3));

      // Custom selection filter
      z = this.document.createElement("selFilter");
      z.appendChild(this.document.createTextNode(userProp.getSelFilter()));
      userNode.appendChild(z);

      // User Node is ready. Add to the users node
      userNode.appendChild(extraPadding(3));
      allUsersNode.appendChild(extraPadding(2));
      allUsersNode.appendChild(userNode);

      // For the last item, set pad == 1, otherwise pad = 2
      allUsersNode.appendChild(extraPadding(i == this.users.size() - 1 ? 1 : 2));

    } // Iterate next

    // Add the users node to the root node
    configurationNode.appendChild(allUsersNode);
    configurationNode.appendChild(extraPadding(0));

    // Write parameters to file
    saveDocumentWithBackup(getConfigFilePath());

    return true;
  }

  @Override
  public void setDiskUsage(String login, long size) {

  }
}
