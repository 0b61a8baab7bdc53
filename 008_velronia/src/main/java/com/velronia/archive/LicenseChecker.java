package com.velronia.archive;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import com.velronia.commons.util.GenericUtils;

/**
 * This class verifies the authenticity of a license
 */
public final class LicenseChecker
{
   /**
    * 0 disables the fixed expiry check in validateLicense.
    */
   private static long fixedExpiry = 0;

   /**
    * Returns the build number for the program under which the argument license was issued.
    * 
    * @param license - Value of the serial number.
    * @return Build number, or 0 if it cannot be determined.
    */
   private int getBuildNumber(String license)
   {
      if (license == null)
      {
         return 0;
      }

      TokenList tokens = parseLicense(license);
      if (tokens == null)
      {
         return 0;
      }

      // The sixth field must be at least 6 characters; characters 2 to 5 hold the build number, so
      // "AB0123" gives 123.
      if (tokens.getValue(5).length() < 6)
      {
         return 0; // Invalid license - missing or invalid build number section
      }

      try
      {
         return Integer.parseInt(tokens.getValue(5).substring(2, 6));
      } catch (Exception e)
      {
         return 0;
      }
   }

   public final Date getExpiryDate(String license)
   {
      if (license == null)
      {
         return null;
      }

      TokenList tokens = parseLicense(license);
      if (tokens == null)
      {
         return null;
      }

      try
      {
         int days = Integer.parseInt(tokens.getValue(3));
         if (days == 0)
         {
            return getPerpetualDate(); // Expire in a Gazillion years
         } else
         {
        	// Expiry counts days from 1 January 2010, so a count of 31 gives 1 February 2010.
        	GregorianCalendar gc = new GregorianCalendar(2010, Calendar.JANUARY, 1); 
            gc.add(Calendar.DATE, days);
            return gc.getTime();
         }
      } catch (Exception e)
      {
         return null;
      }
   }
   
   public static Date getPerpetualDate() {
	   return new GregorianCalendar(2222, Calendar.FEBRUARY, 1).getTime();
   }

   private static TokenList parseLicense(String license)
   {
      TokenList tokens = new TokenList(license, "-");
      // A license needs exactly six dash-separated fields; any other count gives null.
      if (tokens.size() != 6)
      {
         return null;
      }
      return tokens;
   }

   private int parseLicenseField(String license, int field)
   {
      TokenList tokens = parseLicense(license);
      if (tokens == null)
      {
         return -1;
      }

      String temp = tokens.getValue(1);
      // The field needs two digits starting at offset field, so field 4 needs at least 6
      // characters.
      if (temp.length() < (field + 2))
      {
         return -1;
      }

      try
      {
         return Integer.parseInt(temp.substring(field, field + 2));
      } catch (Exception e)
      {
         return -1;
      }
   }

   /**
    * Determines whether or not the argument serial number is correct. For a license with a limited
    * duration, its expiry date must not have passed, and neither may the fixed expiry date, which
    * represents the max date we are allowing for any license to be used.
    * 
    * @param license - Serial number made of six fields separated by dashes
    * @param secretPhrase - Secret phrase that was used in generating the license. If not the same,
    *           then the validation will fail.
    * @param expiryDate - Expiry date for the program; replaced with the license's own expiry date
    *           when the license has a limited duration.
    * @param buildNumber - Not used.
    * @return True if the license is valid; False if it is not.
    */
   public final boolean validateLicense(String license, String secretPhrase, String expiryDate, int buildNumber)
   {
      TokenList tokens = parseLicense(license);
      if (tokens == null)
      {
         return false;
      }

      // Verify first that the license has not expired.
      try
      {
         int days = Integer.parseInt(tokens.getValue(3));
         Date d = getExpiryDate(license);
         // The expiry checks apply only to a positive day count; 0 (perpetual) skips them and
         // keeps the caller's expiryDate.
         if (days > 0)
         {
            if (d.getTime() < System.currentTimeMillis())
            {
               return false;
            }

            if (fixedExpiry > 0 && fixedExpiry < System.currentTimeMillis())
            {
               return false;
            }

            // The license's own expiry date replaces the argument, so the check codes are computed
            // from it.
            expiryDate = GenericUtils.formatDateYyyyMmDd(d);
         }
      } catch (Exception e)
      {
         return false;
      }

      StringBuffer view = new StringBuffer();
      StringBuffer print = new StringBuffer();
      StringBuffer remove = new StringBuffer();

      int licenseBuild = getBuildNumber(license);
      getExpiryDate(license);
      int licenseField = parseLicenseField(license, 4);

      // First four characters of the second field
      String licensePrefix = null;
      if (license != null)
      {
         TokenList prefixTokens = parseLicense(license);
         // The prefix is taken only when the second field has at least 6 characters; otherwise the
         // text "null" is concatenated below.
         if (prefixTokens != null && prefixTokens.getValue(1).length() >= 4 + 2)
         {
            licensePrefix = prefixTokens.getValue(1).substring(0, 4);
         }
      }

      // Compute the expected values of the check fields
      String plain = secretPhrase + expiryDate + CommonUtils.padLeft(String.valueOf(licenseBuild), 3, '0') + licenseField
            + licensePrefix;
      String scrambled = GenericUtils.reverseString(plain);
      String removeCode = GenericUtils.computeHash(licenseField + "WINDOWS" + licenseBuild + GenericUtils.reverseString(expiryDate)
            + secretPhrase + licensePrefix, secretPhrase);
      String viewCode = GenericUtils.computeHash(plain, secretPhrase);
      String printCode = GenericUtils.computeHash(scrambled, secretPhrase);
      view.append(viewCode);
      print.append(printCode);
      remove.append(removeCode);

      // Fields 0, 2 and 4 must all match the computed codes, ignoring case.
      if (tokens.getOrDefault(0, "View").equalsIgnoreCase(view.toString()))
      {
         if (tokens.getOrDefault(2, "Print").equalsIgnoreCase(print.toString()))
         {
            if (tokens.getOrDefault(4, "Remove").equalsIgnoreCase(remove.toString()))
            {
               return true;
            }
         }
      }
      return false;
   }
}
