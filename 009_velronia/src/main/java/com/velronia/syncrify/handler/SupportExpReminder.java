package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.cache.UpdateChecker;

/**
 * Shows the support expiry reminder, or records that the user wants no more reminders.
 */
public class SupportExpReminder extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		LicenseChecker c = new LicenseChecker();
		// Only a license status of 2 or higher may use this page.
		if (c.getStatus() < 2){
			displayError("Error", "Operation not permitted at present");
			return;
		}

		String st = request.getParameter("st");

		/**
		 * Don't remind operation is executed first
		 */
		if (st != null && st.equals("nomore")){
			try{
				// When setConfigValue reports false, the key is added instead, so the flag is
				// stored either way before saving.
				if (AppConfig.getInstance().setConfigValue("doNotReminderForSE", "true") == false){
					AppConfig.getInstance().addConfigValue("doNotReminderForSE", "true", (short) 4);
				}
				AppConfig.getInstance().saveConfig();
			}catch(InvalidInputException const_e){
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to save don't bother reminder");
			}
			worker.forwardOperation("home", request, response);
			return;
		}

		// Set values for various variables so that we can write to JSP
		long expirationTime = UpdateChecker.getInstance().getExpiryTime();
		// parseSupportCost below reads the "cost" request attribute, so this call comes before it.
		UpdateChecker.getInstance().populateRequest(request, 15);
		request.setAttribute("faction", "https://www.vendor.example/StoreWebApp/CaptureQuantity.do");

		if (expirationTime < System.currentTimeMillis()){
			request.setAttribute("hasExpired", "true");
		}else{
			request.setAttribute("hasExpired", "false");
		}

		// Retrieve support cost. If there is a failure, exit
		float f = parseSupportCost();
		// A cost of zero or less counts as a failed fetch and ends the request.
		if (f <= 0){
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch support cost");
			displayInternalServerError();
			return;
		}

		request.setAttribute("expDate", GenericUtils.formatDate(expirationTime));
		request.setAttribute("hideForms", "true"); 

		// The JSP retrieves cost from request attributes, so this statement
		// should follow the parseSupportCost();
		dispatchToJsp("SuppExpReminder.jsp");

		// The refresh starts on its own thread after dispatch, so the page does not wait for it.
		PeriodicLicenseRefresh themagicman = new PeriodicLicenseRefresh(this);
		Thread t = new Thread (themagicman);
		t.start();
	}

	/**
	 * Swaps the first non-digit character for '.', so "12,50" becomes "12.50" and parses as 12.5.
	 * The adjusted text is written back to "cost" for the JSP.
	 */
	private float parseSupportCost(){
		float cost = 0f;
		String originalCost = (String) request.getAttribute("cost");

		/**
		 * At some locales (such as in euro) period is used for a comma.
		 * If that is the case here, handle this condition
		 */
		try{
			String text = originalCost;
			char[] cc = originalCost.toCharArray();
			// Replace the first non-digit character with a dot
			for (int i=0;i<cc.length;i++){
				if (Character.isDigit(cc[i]) == false){
					cc[i] = '.';
					break;
				}
			}
			text = new String(cc);
			// The fallback below works on the adjusted text
			originalCost = text;
			cost = Float.parseFloat(text);
			request.setAttribute("cost", text);
		}catch(NumberFormatException nfe_const){
			String euroCost = originalCost.replace('.', ',');
			try{
				Float.parseFloat(euroCost);
			}catch(NumberFormatException nfe){
				cost = Float.parseFloat(originalCost.substring(0, originalCost.indexOf(".")));
			}
			cost = Float.parseFloat(originalCost.substring(0, originalCost.indexOf(".")));
		}
		return cost;
	}

}
