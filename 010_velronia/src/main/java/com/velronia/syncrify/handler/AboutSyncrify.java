/*
 * Builds the About page: it copies settings and update-checker results into request attributes,
 * derives an edition label from the serial number, and forwards to About.jsp. Serial, user
 * license, expiry and purchase attributes are set only for users at access level 2 or higher;
 * company and edition are set for every caller.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.core.LicenseChecker;
import com.velronia.syncrify.cache.UpdateChecker;

public class AboutSyncrify extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		String edition = "";

		request.setAttribute("breadcrumbs", "<a href='app'>Admin Console</a> / About");
		request.setAttribute("hideForms", "true");

		String serialNumber = AppConfig.getInstance().getStringValue("sn", "N/A");
		
		String company = AppConfig.getInstance().getStringValue("company", "Not Registered"); 
		request.setAttribute("company", company);
		
		// The logon context is loaded first, and then the access level is read from it;
		// isAdminApproved keeps the result so later steps can gate isMacLic and showPurchase.
		worker.loadLogonContext();
		boolean isAdminApproved = false;
		if(worker.getAccessLevel() >=2 ){
			request.setAttribute("serialNumber", serialNumber);
			request.setAttribute("userLicense", AppConfig.getInstance().getStringValue("userLicense", "1"));
			
			long sceo = UpdateChecker.getInstance().getRemainingTime();
			boolean isLicenseDue = UpdateChecker.getInstance().isLicenseDue(false);

			// Below 1000 shows an error, exactly 1000 shows N/A, a value before the current time
			// in milliseconds is a bold red date, and any later value is a plain date.
			if (sceo < 1000)
				request.setAttribute("sceo", "Error - contact support");
			else if (sceo == 1000)
				request.setAttribute("sceo", "N/A");
			else if (sceo < System.currentTimeMillis())
				request.setAttribute("sceo", "<span style=\"color:red;font-weight:bold;\">" + GenericUtils.formatDate(sceo) + "</span>");
			else
				request.setAttribute("sceo", GenericUtils.formatDate(sceo));

			request.setAttribute("afscr", String.valueOf(isLicenseDue));
			isAdminApproved = true;
		}

		// Any other length gives N/A; at 31 characters index 15 decides, so '2' there means
		// Professional and anything else Personal.
		if (serialNumber.length() == 31 || serialNumber.length() == 41) {
			if (serialNumber.length() == 31) {
				edition = (serialNumber.toCharArray()[15] == '2')?"Professional":"Personal";
			} else {
				
				// New style of serial number: six dash-separated parts
				DelimitedString dStr = new DelimitedString(serialNumber, "-");
				// At 41 characters six dash-separated tokens are required and the second token's
				// prefix decides: SCPR gives the user license, SCML the machine license (plus
				// isMacLic for approved users), and SCLT or any other prefix stays Personal.
				if (dStr.getTokenCount() == 6) {
					new LicenseChecker();
					DelimitedString dStr2 = new DelimitedString(serialNumber, "-");
					int ed = 0;
					if (dStr2.getTokenCount() == 6) {
						String serial = dStr2.getToken(1);
						if (serial.startsWith("SCLT"))
							ed = 1;
						else if (serial.startsWith("SCPR"))
							ed = 2;
						else if (serial.startsWith("SCML"))
							ed = 3;
						else
							ed = 0;
					} else {
						ed = 0;
					}
					edition = "Personal";
					if (ed == 2)
						edition = "Professional - user license";
					if (ed == 3) {
						edition = "Professional - machine license";
						if (isAdminApproved)
							request.setAttribute("isMacLic", "true");
					}
				} else
					edition = "N/A";
				
			}
		} else {
			edition = "N/A";
		}

		request.setAttribute("edition", edition);
	
		
		// Show re-purchase/Upgrade button?
		if (isAdminApproved)
			request.setAttribute("showPurchase", "true");
		
		dispatchToJsp("About.jsp");
	}
}
