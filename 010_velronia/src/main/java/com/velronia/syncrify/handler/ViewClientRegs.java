package com.velronia.syncrify.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.ClientRegistry;

import java.util.List;

/**
 * Shows a complete list of clients who have registered with a server. This allows administrator to delete unused/dormant entries.
 */
public class ViewClientRegs extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		String st;

		if ((st = request.getParameter("st")) != null && st.equals("r")) {

			// meaning to remove a computer entry
			String host = request.getParameter("host");
			// An empty or missing host leaves the response undispatched, so no page is rendered.
			if (host != null && host.length() > 0) {
				ClientRegistry.getInstance().unregister(host);
				showClients();
			}
		} else {
			showClients();
		}
	}

	private void showClients() {
		// The licensed count defaults to 1 when "userLicense" is not configured.
		int totalLicensedNumber = (int) (AppConfig.getInstance().getLongValue("userLicense", 1));
		List s = ClientRegistry.getInstance().getClientRecords();
		request.setAttribute("clients", s);
		request.setAttribute("totalLicCount", String.valueOf(totalLicensedNumber));
		request.setAttribute("totalUsedCount", s.size() + "");
		dispatchToJsp("ViewClientRegs.jsp");
	}
}
