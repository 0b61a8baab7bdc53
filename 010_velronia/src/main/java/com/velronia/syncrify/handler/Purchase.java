/*
 * Drives the license purchase page. With st=apply it parses the posted serial number, quantity and
 * company name and passes them to LicenseChecker.computeStatus; a positive result is stored in
 * AppConfig, saved, and followed by a forward to the about page. With st=manualapply it only shows
 * the manual entry form. Any other request reads the stored serial number and license settings,
 * derives the current license flavour and count, and renders the purchase JSP with them as request
 * attributes.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.cache.LicenseChecker;

public class Purchase extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {		
		String action = request.getParameter("st");
		
		// Applying serial number
		if (action != null && action.equals("apply")) {	
	    	String sn = request.getParameter("sn");
	    	String numLic = request.getParameter("nl");
	    	String coName = request.getParameter("co");
	    	
	    	AppConfig.getInstance().getIntValue("userLicense", 1);

	    	// Any value of isManual, even an empty one, counts as manual. Manual requests get
	    	// their errors on the form, while the others get the generic error page.
	    	boolean isManual = request.getParameter("isManual") != null;
	    	
	    	// If the user is applying the serial number manually, then do not allow the end user to leave anything empty
	    	if (isManual && (sn == null || numLic == null || coName == null || sn.length() == 0 || numLic.length() == 0 || coName.length() == 0)) {
	    		request.setAttribute("errorMsg", "Every field in this screen is mandatory. Please try again");
				dispatchToJsp("ManuallyApplySNum.jsp");		
	    		return;
	    	}
	    				
    		// Quantity must be an integer
    		int intNumLic = 0;
    		try {
    			// For a non-manual request, numLic may still be null or blank. Integer.parseInt
    			// then throws, and the request ends on the error page.
    			intNumLic = Integer.parseInt(numLic);
    		} catch (Throwable t) {
		    	if (isManual) {
		    		request.setAttribute("errorMsg", "Invalid value specified for quantity. Please try again.");
					dispatchToJsp("ManuallyApplySNum.jsp");
		    		return;
		    	} else { 
		    		displayError("Error occurred", "Error occurred while applying the new serial number. Please it applying it manually. An email is sent to you with instructions.");
		    		return;
		    	}    			
    		}
		    
	    	// A positive result means that the serial number was accepted
			LicenseChecker lc = new LicenseChecker();
			int result = lc.computeStatus(sn, coName, intNumLic);
			if (result > 0) {
				// Save the serial number info
		    	try {
					// When setConfigValue returns false, the key is created with addConfigValue
					// instead. The same pattern repeats for each key below.
					if (!AppConfig.getInstance().setConfigValue("company", coName)) {
			    		AppConfig.getInstance().addConfigValue("company", coName, (short) 1);	
			    	}
					if (!AppConfig.getInstance().setConfigValue("sn", sn)) {
			    		AppConfig.getInstance().addConfigValue("sn", sn, (short) 1);	
			    	}
					if (!AppConfig.getInstance().setConfigValue("userLicense", String.valueOf(intNumLic))) {
			    		AppConfig.getInstance().addConfigValue("userLicense", String.valueOf(intNumLic), (short) 1);
			    	}
					
			    	// Only quantities of 100 or more touch ispEdition. Smaller quantities leave
			    	// any existing ispEdition value unchanged.
			    	if (intNumLic >= 100) {
			    		if (!AppConfig.getInstance().setConfigValue("ispEdition", "true")) {
				    		AppConfig.getInstance().addConfigValue("ispEdition", "true", (short) 4);
				    	} 
			    	}
					// Saving happens only after every key is set. If any of those calls throws
					// InvalidInputException, the save and the forward are skipped.
					AppConfig.getInstance().saveConfig();
					worker.forwardTo("about", request, response);
					
				} catch (InvalidInputException e) {
			    	if (isManual) {
			    		request.setAttribute("errorMsg", "Serial number does not match with the company name. Please try again. Contact support if the problem persists.");
						dispatchToJsp("ManuallyApplySNum.jsp");		
			    	} else { 
			    		displayError("Error occurred", "Error occurred while applying the new serial number. Please it applying it manually. An email is sent to you with instructions.");
			    	}
				}
			} else {			
		    	if (!isManual) {
		    		displayError("Error occurred", "Error occurred while applying the new serial number. Please it applying it manually. An email is sent to you with instructions.");
		    		return;
		    	}
	    		request.setAttribute("errorMsg", "Serial number does not match with the company name. Please try again. Contact support if the problem persists.");
				dispatchToJsp("ManuallyApplySNum.jsp");		
			}
		    return;
		}

    	if (action != null && action.equals("manualapply")) {							
			dispatchToJsp("ManuallyApplySNum.jsp");	
        	return;
    	}

		String f2 = getPageUrlHost() +  "app?operation=" + worker.getOperation() 
			+ "&st=apply&&sn=|value|&nl=|numLic|&co=|coName|";
		
		LicenseChecker licenseChecker = new LicenseChecker();
		int existingLicenseFlavor = licenseChecker.getStatus();
		
		String existingSN = AppConfig.getInstance().getStringValue("sn", "");
		DelimitedString ds = new DelimitedString(existingSN, "-");
		int simpleSyncLicenseCount = AppConfig.getInstance().getIntValue("userLicense", 1);
		// The serial number is split on '-', and its fourth part is read only when there are more
		// than three parts. For example, "A-B-C-5" gives 5, which forces flavour 1 and count 1,
		// while "A-B-C" gives 0 and keeps the configured values.
		int simpleSyncNumLicense = ds.getCount() > 3 ? Integer.parseInt(ds.getPart(3)) : 0;
		if (simpleSyncNumLicense > 0) {
			// A positive fourth part of the serial number marks a simple sync license
			existingLicenseFlavor = 1;
			simpleSyncLicenseCount = 1;
		}
		
		request.setAttribute("sn", existingSN);
		// A count of 1 is shown as 0 existing licenses, and the ML count is 1 only for flavour 3.
		// A count of 10 puts "10" in both attributes.
		if (simpleSyncLicenseCount == 1) {		
			request.setAttribute("existingLicenseCount", "0");
			if (existingLicenseFlavor == 3) {					
				request.setAttribute("existingLicenseCountML", "1");
			} else {
				request.setAttribute("existingLicenseCountML", "0");
			}
		} else {
			request.setAttribute("existingLicenseCount", String.valueOf(simpleSyncLicenseCount));
			request.setAttribute("existingLicenseCountML", String.valueOf(simpleSyncLicenseCount));
		}
				
		// The |value|, |numLic| and |coName| placeholders in f2 route the reply back to this
		// handler with st=apply.
		request.setAttribute("f2", f2);
		request.setAttribute("singleUserCost", "49");
		request.setAttribute("ispCost", "1,499");
		request.setAttribute("radioType", String.valueOf(existingLicenseFlavor));
		request.setAttribute("singleMachineCost", "49");

		request.setAttribute("purchaseUrl", "https://www.vendor.example/StoreApp/CaptureQuantity.do");
		// In dev mode this replaces the purchase URL set just above.
		if (StaticConfig.getInstance().isDev()) {
			request.setAttribute("purchaseUrl", "http://localhost:8080/StoreApp/CaptureQuantity.do");
		}
		dispatchToJsp("PurchaseLicense.jsp");			
	}
}
