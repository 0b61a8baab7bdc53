package com.velronia.syncrify.users;

import java.util.List;
import java.util.Set;

/**
 * Implementations are chosen by UserManagerFactory. In DefaultUserManager, a null password passed
 * to fetchUserHolder or isUserValid checks only the name, and a null or empty IP skips the address
 * check. Logins compare ignoring case. Changes made through addUser or removeUser live only in
 * memory until save() writes them out, and reload() drops unsaved changes by rereading storage.
 */
public interface UserManager {

  /**
   * This method adds the given user to the UserManager. Before invoking this method, caller is expected to verify that
   * the given user is valid by invoking {@link #isUserValid(String, String, String)} or
   * {@link #fetchUserHolder(String, String)}
   * 
   * @param user
   *          DefaultUserHolder representing user details
   */
  public void addUser(DefaultUserHolder user);

  /**
   * This method adds a new profile (a physical folder) to a user folder
   * 
   * @param userName
   *          User identifier. This is NOT the full name
   * @param profile
   *          folder name to be used as profile
   */
  public void addUserProfile(String userName, String profile);

  /**
   * This method returns DefaultUserHolder containing details such as repository path etc.
   * 
   * @param userName
   *          User identifier. This is NOT the full name
   * @param password
   *          Password to be verified
   * @return An instance of com.velronia.syncrify.users.DefaultUserHolder OR null when the fetch was unsuccessful for
   *         some reason
   */
  public DefaultUserHolder fetchUserHolder(String userName, String password);

  /**
   * This method returns the total user count
   */
  public int getTotalUserCount();

  /**
   * This method returns the set of all the repositories. In other words, it combines all the repositories of all
   * configured users
   * 
   * @return A set of java.lang.String
   */
  public Set getAllRepositories();

  /**
   * @return a copy of all the users configured. It returns an instance of java.util.List, containing instances of
   *         {@link com.velronia.syncrify.bean.UserBean}
   */
  public List getAllUsers();

  /**
   * This method returns TRUE if the given user is valid
   * 
   * @param userName
   *          User identifier. This is NOT the full name
   * @param password
   *          Password to be verified
   * @param ip
   *          An IP to be verified with the List or IPs in allowed IP address. IP can be NULL
   */
  public boolean isUserValid(String userName, String password, String ip);

  /**
   * This method modifies an existing user
   * 
   * @param user
   *          An instance of DefaultUserHolder representing user information
   */
  public void modifyUser(DefaultUserHolder user);

  /**
   * This method removes the given user name from the database of users
   * 
   * @param userName
   */
  public void removeUser(String userName);

  /**
   * This method reloads the user information from persistent storage
   */
  public void reload();

  /**
   * This method saves whatever user information that was modified to persistent storage such as flat-file, database
   * etc.
   * 
   * @return TRUE if the user save was successful
   */
  public boolean save();

  /**
   * DefaultUserManager implements this as an empty method.
   */
  public void setDiskUsage(String login, long sizeToAddOrReduce);
}
