package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.EditionHelper;
import com.velronia.syncrify.cache.LicenseStatus;

public class SupportExpReminder  extends SyncrifyHandler {
	
	@Override
	protected void dealWithIt() {
		/* Operation not permitted if license level is less than 2 */
		if ( new EditionHelper().getLevel() < 2 ) {
			displayError("Error", "Operation not permitted at present" );
			return;
		}
		
		String st;
		if ( (st=request.getParameter("st")) != null  && st.equals("nomore") ) {
			// Save the setting so that the reminder is not shown again
			try {
				// When setting fails, the key is added with type 4. The whole config is then
				// saved.
				if ( ! AppConfig.getInstance().setConfigValue("doNotReminderForSE", "true") ) {
					AppConfig.getInstance().addConfigValue("doNotReminderForSE", "true", (short) 4);
				}
				AppConfig.getInstance().saveConfig();
			} catch ( InvalidInputException iie ) {
				LoggingFW.log(40000, this, "Unable to save don't bother reminder");
			}
			
			// Go straight to the home page if no reminder
			worker.forwardTo("home", request, response);
			return;
		}
		
		// Show GUI
		final long expTime = LicenseStatus.getInstance().getExpiryTime();
		LicenseStatus.getInstance().recordAccess(request, 15 );
		request.setAttribute("faction", "https://shop.example/orders/CaptureQuantity.do");
		// An expiry time equal to now counts as not expired.
		if ( expTime < System.currentTimeMillis() ) {
			request.setAttribute("hasExpired", "true");
		} else {
			request.setAttribute("hasExpired", "false");
		}
		
		// Support cost must be a positive number
		final float cost;
		// The cost comes from the "cost" request attribute. Zero or negative gives the internal
		// error page.
		if ( ( cost = getSupportCost()) <=0 ) {
			LoggingFW.log(40000, this, "Unable to fetch support cost");
			displayInternalServerError();
			return;
		}
		
		request.setAttribute("expDate", FormatUtil.formatDate(expTime));
		request.setAttribute("hideForms", "true");
		dispatchToJsp("SuppExpReminder.jsp");
		
		/* Continue in a background thread */
		final ReminderTask rt = new ReminderTask(this);
		// The task starts only after the JSP has been dispatched, and it holds a reference to this
		// handler.
		final Thread t = new Thread(rt);
		t.start();
	}
	
	
	/**
	 * The first non-digit becomes '.', so "49,95" becomes "49.95", which parses to 49.95 and is
	 * written back to "cost". If parsing fails, the result is the digits before the first '.'.
	 */
	private float getSupportCost() {
		// Get the cost from attributes
		String cost = (String)request.getAttribute("cost");
		float fCost = -1;
		
		try {
			// Treat the first non-digit character as the decimal separator
			String tempCost = cost;
			char[] a = cost.toCharArray();
			for (int i=0; i<a.length; i++) {
				if ( ! Character.isDigit(a[i]) ) {
					a[i]='.';
					break;
				}
			}
			cost = new String(a);
			fCost = Float.parseFloat(cost);
			request.setAttribute("cost",cost);
		} catch( NumberFormatException nfe ) {
			// Check if the separator is ',' instead of '.'
			final String commaCost = cost.replace('.', ',');
			try {
				fCost = Float.parseFloat( commaCost );
			} catch ( NumberFormatException nfe2 ) {
				// Remove fraction portion
				fCost = Float.parseFloat( cost.substring(0, cost.indexOf(".")));
			} // End -catch 2
			
			// Get interger part only
			fCost = Float.parseFloat( cost.substring(0, cost.indexOf(".")));
		} // End - catch 1
		
		return fCost;
	}
	
	
}
