package com.velronia.syncrify.users;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

public class UserManagerFactory {

  private static UserManagerFactory instance = null;

  public UserManager createUserManager() {

    // First check if the Syncrify is configured with custom user-manager
    final String userManagerClassName;
    // A missing or blank "CustomUserManagerClass" value selects the built-in singleton.
    if ((userManagerClassName = AppConfig.getInstance().getStringValue("CustomUserManagerClass")) == null || userManagerClassName.trim().length() == 0) {
      return DefaultUserManager.getInstance(); // Use shipped user manager DefaultUserManager
    }

    // Seems there some class name configured as custom user manager. Try to use it
    UserManager ret = null;
    try {
      // The custom class needs an accessible no-argument constructor, and each call creates a new
      // instance. A class that does not implement UserManager throws ClassCastException, which is
      // not caught here.
      ret = (UserManager) Class.forName(userManagerClassName).newInstance();
    }
    catch (InstantiationException e) {
      LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
    }
    catch (IllegalAccessException e) {
      LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
    }
    catch (ClassNotFoundException e) {
      LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
    }
    // This is null when loading or instantiating the class failed, so callers must handle null.
    return ret;
  }

  public static UserManagerFactory getInstance() {
    if (UserManagerFactory.instance == null) {
      UserManagerFactory.instance = new UserManagerFactory();
    }
    return UserManagerFactory.instance;
  }

  private UserManagerFactory() {
  }
}
