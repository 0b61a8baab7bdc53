package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;

import java.util.Date;

/**
 * Checks the license that is stored in the application configuration.
 */
public final class LicenseChecker {

   /**
    * Holds no state. Every call reads the current values from AppConfig again.
    */
   public LicenseChecker() {
      // Nothing to do
   }
   
   /**
    * Returns the status of the license, computed from the values stored in the
    * application configuration.
    * 
    * @see #computeStatus(String, String, int)
    */
   public final int getStatus () {
      // The seed and the key are both read from the application configuration under the names
      // built here.
      String licenseSeed = AppConfig.getInstance().getStringValue(GenericUtils.shiftCharsForward("xm`olnb"));
      String licenseKey = AppConfig.getInstance().getStringValue(GenericUtils.shiftCharsForward("mr"));
      // Uses the configured maximum client count, so changing that setting without a matching key
      // makes validation fail.
      return computeStatus(licenseKey, licenseSeed, getMaxClients());
   }

   /**
    * Returns <code>3</code>, <code>2</code> or <code>1</code> depending on which key type
    * the license key validates against, or <code>0</code> if it validates against none.
    * 
    * @param licenseKey
    * @param licenseSeed
    * @param maxClients
    * @return the license status
    */
   public final int computeStatus (String licenseKey, String licenseSeed, int maxClients) {
      // The version number is passed to every validation below and must match the one the keys
      // were issued for.
      final int version = 4;
      // Pad the client count with leading zeros to five digits
      final String maxClientsField = licenseSeed + GenericUtils.padLeft(String.valueOf(maxClients), 5, '0');
      
      com.velronia.commons.util.LicenseChecker lc = new com.velronia.commons.util.LicenseChecker();
      // The checks run from the highest status to the lowest, and the first key type that
      // validates decides the result.
      if ( licenseKey != null && lc.validate(licenseKey, GenericUtils.shiftCharsForward("qoqbxr"), maxClientsField, version) )
         return 3;
      
      if ( licenseKey != null && lc.validate(licenseKey, GenericUtils.shiftCharsForward("klqbxr"), maxClientsField, version) )
         return 2;
      
      if ( licenseKey != null && lc.validate(licenseKey, GenericUtils.shiftCharsForward("qeqbxr"), maxClientsField, version) )
         return 1; 

      // No valid license
      return 0;
   }
   
   /**
    * Only status 3 counts as a full license.
    */
   public final boolean isFullLicense() {
      if (getStatus() == 3)
         return true;
      return false;
   }
   
   
   /**
    * Returns the number of clients that is allowed with the current license
    */
   public static int getMaxClients() {
      // Defaults to 1 client when the setting is missing.
      return AppConfig.getInstance().getIntValue(GenericUtils.shiftCharsForward("drmdbhKqdrt"), 1);
   }
   
   /**
    * Returns the expiry date of the license. If the license status is below 2,
    * the unlimited date is returned.
    *
    * @return the license expiry date
    */
    public final Date getExpiryDate() {

       // Statuses 0 and 1 never read an expiry date from the key.
       int status = getStatus();
       
       String licenseKey = AppConfig.getInstance().getStringValue(GenericUtils.shiftCharsForward("mr"));
       com.velronia.commons.util.LicenseChecker lc = new com.velronia.commons.util.LicenseChecker();
        
       if (status < 2)
          return com.velronia.commons.util.LicenseChecker.getUnlimitedDate();
       
       return lc.getExpiryDate(licenseKey);
    }

   /**
    * Checks whether the trial license is currently active
    * @return true, if the license has a limited expiry date that is in the future
    */
   public final boolean isTrialActive () {
       
      // Statuses 0 and 1 are never treated as a trial.
      int status = getStatus();
      String licenseKey = AppConfig.getInstance().getStringValue(GenericUtils.shiftCharsForward("mr"));
      if (status < 2)
         return false;
       
      com.velronia.commons.util.LicenseChecker lc = new com.velronia.commons.util.LicenseChecker();
      
      Date expdt = lc.getExpiryDate(licenseKey);
      // A key with an unlimited date is not a trial, even at status 2 or 3.
      if (expdt.equals(com.velronia.commons.util.LicenseChecker.getUnlimitedDate()))
         return false;
      
      // An expiry date equal to the current time counts as expired.
      return expdt.after(new Date());
   }
}
