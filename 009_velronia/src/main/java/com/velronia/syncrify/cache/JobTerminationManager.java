package com.velronia.syncrify.cache;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;

import java.io.IOException;

/**
 * Stores and retrieves the maximum runtime of each profile through
 * {@link MaxRunTimeStore}.
 */
public final class JobTerminationManager {

   private static JobTerminationManager instance = null;
   
   private JobTerminationManager () {}
   
   public static JobTerminationManager getInstance() {
      // The lazy setup is not synchronized, so two threads calling this at the same time can each
      // create an instance. The class has no state, so either instance works.
      if (instance == null)
         instance = new JobTerminationManager();
      return instance;
   }
   
   
   /**
    * Writes the specified maximum run time for the given user and profile.
    * 
    * @param user the user that has to be modified
    * @param profileName the current profile that is being executed
    * @param expiryTime the maximum run time of the job
    * @return <code>true</code> if the value was stored, <code>false</code> otherwise
    */
   public final boolean setTerminationTime (DefaultUserHolder user, String profileName, int expiryTime) {
      
      try {
         // Only an IOException is turned into false. Any other exception reaches the caller.
         MaxRunTimeStore.getInstance().setMaxRunTime(user, profileName, expiryTime);
         return true;
      } catch (IOException e) {
         LoggingFW.log(LoggingFW.ERROR, this, 
                    "Unable to set the job termination time for Profile: " + profileName + 
                    ", user: " + user.getLogin());
         return false;
      }
   }
 
   
   /**
    * Returns the job termination time for the specified user and profile
    * 
    * @param user
    * @param profileName
    * @return the time from the MaxRunTimeStore
    */
   public static int getTerminationTime (DefaultUserHolder user, String profileName) {
      // Static, so this needs no instance.
      return MaxRunTimeStore.getInstance().getMaxRunTime(user, profileName);
   }
 }
