package com.velronia.syncrify.users;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.RepositoryExceptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds one user's settings. DefaultUserManager fills it from UserMappings.xml and writes it back
 * on save.
 */
public class DefaultUserHolder {

  private String fullName;
  private String login;
  private String password;
  private String repositoryPath;
  private String allowedIPAddresses;
  private int numVersionsToKeep;
  private long creationDate;
  private String diskQuota;
  private int daysForDeleteRetention;
  private int requiredBandwidthInKBPS;
  private boolean active;
  private String selFilter;
  private String reportRecipient;		/* Recipient of the reports */

  /**
   * Usage is recalculated on every call and returned as a formatted string, not a byte count.
   */
  public String computeDiskUsage() {
    return GenericUtils.formatSize(new DiskUsageCalculator().computeDiskUsage(this));
  }

  /**
   * @return the allowedIPAddresses
   */
  public String getAllowedIPAddresses() {
    return this.allowedIPAddresses;
  }

  /**
   * @return the creationDate
   */
  public long getCreationDate() {
    return this.creationDate;
  }

  /**
   * @return the daysForDeleteRetention
   */
  public int getDaysForDeleteRetention() {
    return this.daysForDeleteRetention;
  }

  /**
   * @return the diskQuota
   */
  public String getDiskQuota() {
    return this.diskQuota;
  }

  /**
   * @return the diskQuota as long
   */
  public long getDiskQuotaAsFileSize() {
    // Parses the stored quota string. The setter turns a null quota into "-1", which its comment
    // calls no limit.
    return GenericUtils.parseFileSize(this.diskQuota);
  }

  /**
   * @return the fullName
   */
  public String getFullName() {
    return this.fullName;
  }

  /**
   * @return the folder
   */
  public File getFullRepositoryPath() {
    // The folder is the repository path plus the lower-cased login. For example, "D:\backup" with
    // login "User1" gives "D:\backup" + separator + "user1".
    String fullPath = this.repositoryPath + GenericUtils.FOLDER_SEPARATOR + this.login;
    return new File(fullPath);
  }

  /**
   * @return the login
   */
  public String getLogin() {
    return this.login;
  }

  /**
   * @return the numVersionsToKeep
   */
  public int getNumVersionsToKeep() {
    return this.numVersionsToKeep;
  }

  /**
   * @return the password
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * This method resolves symbolic profile names as well
   * 
   * @param profileName
   */
  public File getProfileFolder(String profileName) {

    // First resolve the given profile name as a symbolic link
    File resolvedFolder = RepositoryExceptions.getInstance().getExceptionFolder(this.login, profileName);
    // A shared mapping wins over a physical folder of the same name.
    if (resolvedFolder != null) {
      return resolvedFolder;
    }

    // Seems it was a physical folder name. Then make sure it exists
    resolvedFolder = new File(getFullRepositoryPath(), profileName);
    if (resolvedFolder.exists()) {
      return resolvedFolder; // physical profile name exists. Return this
    }

    // Null means the name is neither a mapped shared folder nor an existing folder under the
    // repository.
    return null;
  }

  /**
   * Non-recursively reads all folders in this users repository and returns the array of profile folders. If the
   * repository path is a drive root such as f:\, then all the root folders will be returned as profile folders
   * 
   * @param includeShared
   */
  public List getProfileFolders(boolean includeShared) {
    File fullRepositoryPath = getFullRepositoryPath();
    File[] children = fullRepositoryPath.listFiles();

    List folders = new ArrayList(10);
    // listFiles gives null when the folder is missing or unreadable. That case only logs at debug
    // level and leaves the list without physical folders.
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        if (children[i].isDirectory()) {
          folders.add(children[i]);
        }
      }
    }
    else {
      LoggingFW.log(LoggingFW.DEBUG, this, "No sub folders founds under " + fullRepositoryPath.getAbsolutePath());
    }

    // Shared folders come after the physical ones. A key whose folder does not resolve is left
    // out.
    if (includeShared) {
      List shared = RepositoryExceptions.getInstance().getExceptionKeys(getLogin());
      for (int i = 0; i < shared.size(); i++) {
        File f = RepositoryExceptions.getInstance().getExceptionFolder(getLogin(), (String) shared.get(i));
        if (f != null) {
          folders.add(f);
        }
      }
    }

    return folders;
  }

  /**
   * @return the sorted profile names
   */
  public List getProfiles(boolean includeShared) {

    List rv = new ArrayList();
    // Shared keys are added by name without resolving them. This list can therefore be longer than
    // getProfileFolders(true), and a key matching a physical folder name appears twice.
    List folders = getProfileFolders(false);
    for (int i = 0; i < folders.size(); i++) {
      rv.add(((File) folders.get(i)).getName());
    }

    if (includeShared) {
      List shared = RepositoryExceptions.getInstance().getExceptionKeys(getLogin());
      rv.addAll(shared);
    }

    // Sorting uses natural String order, which is case-sensitive, so upper-case names sort before
    // lower-case ones.
    Collections.sort(rv);
    return rv;
  }

  /**
   * @return the repositoryPath
   */
  public String getRepositoryPath() {
    return this.repositoryPath;
  }

  /**
   * @return the requiredBandwidthInKBPS
   */
  public int getRequiredBandwidthInKBPS() {
    return this.requiredBandwidthInKBPS;
  }

  public String getReportRecipient() {
    return this.reportRecipient;
  }

  /**
   * @return the selFilter
   */
  public String getSelFilter() {
    return this.selFilter;
  }

  public String getSelFilterWithGlobalValue(boolean doSlaWorkaround) {
    String finalValue = this.selFilter;
    // A null or blank user filter falls back to the global "globalSelFilter" value.
    if (finalValue == null || finalValue.trim().length() == 0) {
      finalValue = AppConfig.getInstance().getStringValue("globalSelFilter");
    }
    if (doSlaWorkaround) {
      // With the workaround on, every "|" in the value becomes "```".
      finalValue = GenericUtils.replaceAll(finalValue, "|", "```", true);
    }
    return finalValue;
  }

  /**
   * @return the active
   */
  public boolean isActive() {
    return this.active;
  }

  /**
   * @param active
   *          the active to set
   */
  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * @param allowedIPAddresses
   *          the allowedIPAddresses to set
   */
  public void setAllowedIPAddresses(String allowedIPAddresses) {
    this.allowedIPAddresses = allowedIPAddresses;
  }

  /**
   * @param creationDate
   *          the creationDate to set
   */
  public void setCreationDate(long creationDate) {
    this.creationDate = creationDate;
  }

  /**
   * @param daysForDeleteRetention
   *          the daysForDeleteRetention to set
   */
  public void setDaysForDeleteRetention(int daysForDeleteRetention) {
    this.daysForDeleteRetention = daysForDeleteRetention;
  }

  /**
   * Default value is -1
   * 
   * @param diskQuota
   *          the diskQuota to set
   */
  public void setDiskQuota(String diskQuota) {
    // Only null is replaced by "-1". An empty string is stored as it is.
    if (diskQuota == null) { // Default is no limit
      diskQuota = "-1";
    }
    this.diskQuota = diskQuota;
  }

  /**
   * @param fullName
   *          the fullName to set
   */
  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  /**
   * @param login
   *          the login to set
   */
  public void setLogin(String login) {
    // Logins are kept lower-case, so the folder name and duplicate checks ignore case. A null
    // login throws NullPointerException.
    this.login = login.toLowerCase();
  }

  /**
   * @param numVersionsToKeep
   *          the numVersionsToKeep to set
   */
  public void setNumVersionsToKeep(int numVersionsToKeep) {
    this.numVersionsToKeep = numVersionsToKeep;
  }

  /**
   * @param password
   *          the password to set
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * @param repositoryPath
   *          the repositoryPath to set
   */
  public void setRepositoryPath(String repositoryPath) {
    this.repositoryPath = repositoryPath;
  }

  /**
   * @param requiredBandwidthInKBPS
   *          the requiredBandwidthInKBPS to set
   */
  public void setRequiredBandwidthInKBPS(int requiredBandwidthInKBPS) {
    this.requiredBandwidthInKBPS = requiredBandwidthInKBPS;
  }

  public void setReportRecipient(String reportRecipient) {
    this.reportRecipient = reportRecipient;
  }

  /**
   * @param selFilter
   *          the selFilter to set
   */
  public void setSelFilter(String selFilter) {
    this.selFilter = selFilter;
  }
}
