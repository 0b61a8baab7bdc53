/*
 * Page handler for client registrations. With st=r and a non-empty host it unregisters that host
 * and then shows the list, while any other st value just shows it. The page receives the
 * registered records, the userLicense setting (default 1) and the record count, both counts as
 * strings.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.ClientRegistry;

import java.util.List;

/**
 * Retrieves the list of profiles registered with client registry and removes
 * a host from it on request
 */
public class ViewClientRegs extends SyncrifyHandler {

	@Override
    protected void dealWithIt() {
		String st = request.getParameter("st");
		if (st != null && st.equals("r")) {
			String host = request.getParameter("host");
			if (host != null && host.length() > 0) {
				ClientRegistry.getInstance().unregister(host);
				showClientRegs();
			}
			// st=r with a missing or empty host returns here without dispatching any page.
			return;
		}
		showClientRegs();
	}

	private void showClientRegs() {
		int totalLicCount = AppConfig.getInstance()
				.getIntValue("userLicense", 1);
		List profiles = ClientRegistry.getInstance()
				.getClientRecords();
		request.setAttribute("clients", profiles);
		request.setAttribute("totalLicCount", String.valueOf(totalLicCount));
		request.setAttribute("totalUsedCount",String.valueOf(profiles.size()));
		dispatchToJsp("ViewClientRegs.jsp");
	}
}
