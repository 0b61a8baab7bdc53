/*
 * Handles licence purchase and serial number entry. With st=apply, the serial number, licence
 * quantity and company are checked through LicenseChecker.computeStatus. On success they are
 * written to AppConfig, saved, and the request is forwarded to about. With st=manualapply the
 * manual entry form is shown. Any other value fills request attributes for the purchase page:
 * current serial, licence counts, price strings, a callback URL template, and a radio selection
 * based on licence status.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenList;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.cache.LicenseChecker;

/**
 *  Based on the parameter sent in, decide where to go
 */
public class Purchase extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		String st = request.getParameter("st");

		if (st != null && st.equals("apply")) {

			String value = request.getParameter("sn");
			String qty = request.getParameter("nl");
			String co = request.getParameter("co");
			AppConfig.getInstance().getIntValue("userLicense", 1); 
			// Any isManual parameter, even an empty one, selects the manual path. Manual errors go
			// back to the entry form with errorMsg; automatic errors go to a generic error page.
			boolean isManual = request.getParameter("isManual") == null ? false : true; 

			// Only the manual path demands all three fields. In the automatic path a null nl makes
			// Integer.parseInt throw, and the catch below handles it.
			if ( isManual && (value == null || qty == null || co == null || value.length() == 0 || qty.length() == 0 || co.length() == 0 )) {
				request.setAttribute("errorMsg", "Every field in this screen is mandatory. Please try again");
				dispatchToJsp("ManuallyApplySNum.jsp");
				return;
			}

			int numLic;
			try {
				numLic = Integer.parseInt(qty);
			} catch ( Throwable t ) {
				if ( isManual ) {
					request.setAttribute("errorMsg", "Invalid value specified for quantity. Please try again.");
					dispatchToJsp("ManuallyApplySNum.jsp");
					return;
				}
				displayError("Error occurred", "Error occurred while applying the new serial number. Please try applying it manually. An email has been sent to you with instructions.");
				return;
			}
			
			
			LicenseChecker lc = new LicenseChecker (); 
			int result = lc.computeStatus(value, co, numLic);
			// A result of zero or less is treated as a serial number that does not match the
			// company.
			if ( result <= 0 ) {
				
				if ( isManual ) {
					request.setAttribute("errorMsg", "Serial number does not match with the company name. Please try again. "
							+ "Contact support if the problem persists.");
					dispatchToJsp("ManuallyApplySNum.jsp");
					return;
				}
				
				displayError("Error occurred", "Error occurred while applying the new serial number. Please try applying it manually. An email has been sent to you with instructions.");
				return;
			}
			
			try {
				// setConfigValue returns false when the key does not exist yet, so the value is
				// added instead. The same pattern applies to sn and userLicense.
				if ( !AppConfig.getInstance().setConfigValue("company", co) ) {
					AppConfig.getInstance().addConfigValue("company", co, (short) 1);
				}
				if ( !AppConfig.getInstance().setConfigValue("sn", value) ) {
					AppConfig.getInstance().addConfigValue("sn", value, (short) 1);
				}
				if ( !AppConfig.getInstance().setConfigValue("userLicense", String.valueOf(numLic)) ) {
					AppConfig.getInstance().addConfigValue("userLicense", String.valueOf(numLic), (short) 1);
				}
				
				// Only a quantity of 100 or more sets ispEdition: nl=100 sets it, nl=99 does not.
				if ( numLic >= 100 ) {
					if ( !AppConfig.getInstance().setConfigValue("ispEdition", "true") )  {
						AppConfig.getInstance().addConfigValue("ispEdition", "true", (short) 4);
					}
				}
				
				// The config is saved only after every value is in place. An InvalidInputException
				// from any step above skips both the save and the forward.
				AppConfig.getInstance().saveConfig();
				worker.forward("about", request,response);
				
			} catch (InvalidInputException e) {
				if ( isManual ) {
					request.setAttribute("errorMsg", "Serial number does not match with the company name. Please try again. "
							+ "Contact support if the problem persists.");
					dispatchToJsp("ManuallyApplySNum.jsp");
					return;
				}
				
				displayError("Error occurred", "Error occurred while applying the new serial number. Please try applying it manually. An email has been sent to you with instructions.");
				return;
			}
		}

		else if ( st != null && st.equals("manualapply")) {
			dispatchToJsp("ManuallyApplySNum.jsp");
		}

		else {
			// The |value|, |numLic| and |coName| placeholders are left as literal text in the URL,
			// to be replaced later by whatever uses the f2 attribute.
			String f2 = getPageUrlHost() + "app?operation=" + worker.getOperation() + "&st=apply&&sn=|value|&nl=|numLic|&co=|coName|";
			LicenseChecker lc = new LicenseChecker (); 
			int radioType = lc.getStatus(); 
			
			String curSN = AppConfig.getInstance().getStringValue("sn","");
			TokenList tl = new TokenList (curSN, "-"); 
			int existingLicenseCount = AppConfig.getInstance().getIntValue("userLicense", 1); 
			// Reads token 3 of the current serial number, split on dashes, as a licence count.
			int existingLicenseCountML = Integer.parseInt(tl.getToken(3));
			
			// A positive count in the serial overrides the licence status, forcing radioType to 1
			// and the licence count to 1.
			if ( existingLicenseCountML > 0 ) {
				radioType = 1; 
				existingLicenseCount = 1; 
			}
				
			request.setAttribute("sn", curSN);
			// A count of 1 is shown as "0". Example: userLicense 5 with token 3 equal to 0 sets
			// both attributes to "5"; a positive token sets existingLicenseCount to "0" and, since
			// radioType is then 1, existingLicenseCountML to "0" as well.
			if ( existingLicenseCount == 1 ) {
				request.setAttribute("existingLicenseCount", "0"); 
				if ( radioType == 3 )
					request.setAttribute("existingLicenseCountML", "1"); 
				else
					request.setAttribute("existingLicenseCountML", "0"); 
			} else {
				request.setAttribute("existingLicenseCount", String.valueOf(existingLicenseCount));
				request.setAttribute("existingLicenseCountML", String.valueOf(existingLicenseCount));
			}
			request.setAttribute("f2", f2);
			
			// Pricing shown on the purchase page
			request.setAttribute("singleUserCost", "49");
			request.setAttribute("ispCost", "1,499");
			request.setAttribute("radioType", String.valueOf(radioType));
			request.setAttribute("singleMachineCost", "49");
			request.setAttribute("purchaseUrl", "https://www.store.example/StoreWebApp/CaptureQuantity.do");
			
			// In development mode the purchase link points to a local store instead of the public
			// one.
			if ( StaticConfig.getInstance().isDev() )
				request.setAttribute("purchaseUrl", "http://localhost:8080/StoreWebApp/CaptureQuantity.do");
			
			dispatchToJsp("PurchaseLicense.jsp");
		}
	}
}
