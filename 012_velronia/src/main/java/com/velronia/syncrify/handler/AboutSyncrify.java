/*
 * Fills request attributes for the About page and forwards to About.jsp. It reads the serial
 * number and company from AppConfig, and adds licence and support-expiry details only for an
 * access level of 2 or above. The edition label comes from the serial number's length and, for
 * 41-character serials, from its dash-separated tokens. The flag set by the access-level check
 * also decides the machine-licence marker and the purchase link.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.DelimitedString;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.cache.UpdateChecker;

public class AboutSyncrify extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		request.setAttribute("breadcrumbs", "<a href='app'>Admin Console</a> / About");
		request.setAttribute("hideForms", "true");

		// Fetch basic information. Defaults are used when it is not set:
		String sn = AppConfig.getInstance().getStringValue("sn", "N/A");
		request.setAttribute("company", AppConfig.getInstance().getStringValue("company", "Not Registered"));
		
		// Records whether the level check passed, because isMacLic and showPurchase are set
		// further down only when it did.
		boolean hasNetwork = false;
		// Serial number, user license and support expiry are only shown to an admin of access
		// level 2 or higher, and only that level turns on the purchase link.
		if (worker.getAccessLevel() >= 2) {
			hasNetwork = true;
			request.setAttribute("serialNumber", sn);
			request.setAttribute("userLicense", AppConfig.getInstance().getStringValue("userLicense", "1"));
			
			boolean viewSupport = false;
			// Only chksup=1 passes true to refreshExpiry; an absent parameter or any other value
			// passes false.
			if (request.getParameter("chksup") != null && request.getParameter("chksup").equals("1")){
				viewSupport = true;
			}
			
			long errc = UpdateChecker.getInstance().refreshExpiry(viewSupport);
			boolean isAfscr = UpdateChecker.getInstance().isExpiryNear(false);
			// The returned value is read in bands: below 1000 gives an error text, exactly 1000
			// gives "N/A", and anything larger is formatted as a millisecond date, shown red and
			// bold when it is already before the current time.
			if (errc < 1000){
				request.setAttribute("sceo", "Error - contact support");
			} else if (errc == 1000){
				request.setAttribute("sceo", "N/A");
			} else if (errc < System.currentTimeMillis()){
				request.setAttribute("sceo", "<span style=\"color:red;font-weight:bold;\">" + FormatUtil.formatDate(errc) + "</span>");
			} else {
				request.setAttribute("sceo", FormatUtil.formatDate(errc));
			}
			request.setAttribute("afscr", String.valueOf(isAfscr));
		}

		if (sn.length()  == 31 || sn.length()  == 41) {
			if (sn.length ()  == 31) {
				char[] tt = sn.toCharArray();
				// For a 31-character serial, only the sixteenth character (index 15) matters: '2'
				// gives Professional and anything else gives Personal.
				request.setAttribute("edition",  (tt[15] == '2') ? "Professional" : "Personal");
			} else {

				DelimitedString o = new DelimitedString (sn, "-");
				// A 41-character serial must split on "-" into exactly six tokens; for example, a
				// second token starting with "SCPR" sets nodeId to 2.
				if (o.getTokenCount() == 6){
					
					new LicenseChecker ();
					o = new DelimitedString (sn, "-");
					int nodeId = 0;
					if (o.getTokenCount() == 6){
						String ss = o.getToken(1);
						if (ss.startsWith("SCLT")){
							nodeId = 1;
						} else if (ss.startsWith("SCPR")){
							nodeId = 2;
						} else if (ss.startsWith("SCML")){
							nodeId = 3;
						}
					}

					// nodeId values 0 and 1 both keep "Personal"; only 2 and 3 change it, and 3
					// also sets isMacLic when hasNetwork is true.
					String edition = "Personal";
					if (nodeId == 2) {
						edition = "Professional - user license";
					}
					if (nodeId == 3) {
						edition = "Professional - machine license";
						if (hasNetwork){
							request.setAttribute("isMacLic", "true");
						}
					}
					request.setAttribute("edition", edition);					
				} else {
					request.setAttribute("edition", "N/A");	
				}
			}
		} else {
			request.setAttribute("edition", "N/A");
		}
		if (hasNetwork){
			request.setAttribute("showPurchase",  "true");
		}
		dispatchToJsp("About.jsp");		
	}
}
