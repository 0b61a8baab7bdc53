package com.velronia.sradef.util;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.sradef.config.AppConfig;

/**
 * Given a set of rules, this class will check a password and 
 * return the result as to whether the password is fine or not. 
 */
public final class PasswordPolicy {
	
	/**
	 * Validates a password and return the error message, if any. 
	 * The policy is picked up from the config file.  
	 * @param inpPassword the password that needs to be checked
	 * @return a message indicating the problem with the password. The method will return a null 
	 * if the password is cleared to be used  
	 */
	public static String validatePassword(String inpPassword){
		// PasswordRule is a bit mask, and the default 0 accepts any password, null included. Only
		// the first failing rule is reported, in the order length, upper, lower, digit, special;
		// 13 (1+4+8) requires upper case, a digit and a special character.
		int passwordRule = AppConfig.getInstance().getIntValue ("PasswordRule", 0);

		/*
		 * The bit values in password are assumed to be set as follows
		 * 1 - Something that requires upper case letter
		 * 2 - Something that requires lower case letter 
		 * 4 - Something that requires numbers
		 * 8 - Something that requires a special character
		 * 16 - Minimum 8 digts
		 * 32 - Minimum 12 digits
		 */
		if ((passwordRule & 32) == 32){
			// When bit 32 is set, bit 16 is not checked, so 48 requires 12 characters.
			if (inpPassword == null || inpPassword.length() < 12){
				return "Password must be at least 12 digits";
			}
		}
		else if ((passwordRule & 16) == 16){
			if (inpPassword == null || inpPassword.length() < 8){
				return "Password must be at least 8 digits";
			}
		}
		// Check for upper-case letters
		if ((passwordRule & 1) == 1){
			if (!RegexUtil.regexSearch(inpPassword, "[A-Z]", true)){		// At least one
				return "Password must have at least one upper-case letter";
			}
		}

		// Check for lower-case letters
		if ((passwordRule & 2) == 2){
			if (!RegexUtil.regexSearch(inpPassword, "[a-z]", true)){		// At least one
				return "Password must have at least one lower-case letter";
			}
		}
		
		if ((passwordRule & 4) == 4){
			if (!RegexUtil.regexSearch(inpPassword, "[0-9]", false)){		// At least one
				return "Password must have at least one numeric character";
			}
		}
		
		if ((passwordRule & 8) == 8){
			// \W matches anything but letters, digits and underscore, so an underscore does not
			// count as a special character.
			if (!RegexUtil.regexSearch(inpPassword, "\\W", false)){		// At least one
				return "Password must have at least one special character, such as @ ! # $ % ^ &";
			}
		}
		
		return null;
	}
}
