/*
 * Serves the remote-clients pages, with the st parameter choosing between the client list, one
 * client's details, the email form, and two actions that queue work on a client entry. The fr and
 * slogs actions look up the entry by cpk and, only when its status is 1, set it to 2 or 3 and
 * store the pn value or the email list as its request parameter, reporting statCode 1 or 2. Both
 * actions then show the details view through a(), carrying any statCode and errorMsg they set.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.net.mail.EmailSender;
import com.velronia.commons.util.DelimitedString;
import com.velronia.syncrify.core.ClientPingManager;
import com.velronia.syncrify.model.ClientPingEntry;

public class ActiveClients extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		
		String st = request.getParameter("st");

		if ((st != null) && st.equals("details")) {
			a(); // Show details
			return;
		} else if ((st != null) && st.equals("fr")) {

			// Request to log this client.
			String cpk = request.getParameter("cpk");
			String dis = request.getParameter("pn");

			// Any status other than 1 leaves the entry untouched and reports statCode -2, so a
			// second request cannot replace one already queued.
			ClientPingEntry entry = ClientPingManager.getInstance().getClient(cpk);
			if (entry != null) {
				if (entry.getStatus() != 1) {
					request.setAttribute("statCode", "-2");
					request.setAttribute("errorMsg", "<h3>Please wait...</h3>A previous request has not been processed yet. Please wait about a minute and resubmit this request.");
				} else {
					entry.setStatus(2);
					entry.setRequestParam(dis);
					request.setAttribute("statCode", "1");
				}
			} else {
				request.setAttribute("statCode", "-1");
				request.setAttribute("errorMsg", "Unable to locate client record. Please try again.");
			}
			
			a();
			return;
			
		} else if ((st != null) && st.equals("slog")) {
			dispatchToJsp("ActiveClientAskForEmail.jsp");
			return;
		} else if ((st != null) && st.equals("slogs")) {

			// Request to send the logs of this client by email.
			String emails = request.getParameter("email");
			String cpk = request.getParameter("cpk");
			
			// Verify Emails
			DelimitedString dstr = new DelimitedString(emails, ",");
			boolean error = false;
			for (int index = 0; index < dstr.getTokenCount(); index ++) {
				if (!EmailSender.isValidAddress(dstr.getToken(index))) {
					request.setAttribute("statCode", "-1");
					request.setAttribute("errorMsg", dstr.getToken(index) + " is not a valid email address.");
					error = true;
					break;
				}
			}

			if (!error) {
				ClientPingEntry entry = ClientPingManager.getInstance().getClient(cpk);
				if (entry != null) {
					if (entry.getStatus() != 1) {
						request.setAttribute("statCode", "-2");
						request.setAttribute("errorMsg", "<h3>Please wait...</h3>A previous request has not been processed yet. Please wait about a minute and resubmit this request.");
					} else {
						entry.setStatus(3);
						entry.setRequestParam(emails);
						request.setAttribute("statCode", "2");
					}
				} else {
					request.setAttribute("statCode", "-1");
					request.setAttribute("errorMsg", "Unable to locate client record. Please try again.");
				}
			}
			
			a();
			return;
			
		} else {
			request.setAttribute("breadcrumbs", "<a href='app?operation=config&st=main'>Main Configuration</a> | Remote clients");
			request.setAttribute("activeClients", ClientPingManager.getInstance().listClients());
			dispatchToJsp("ActiveClients.jsp");
		}
	}

	/**
	 * Without cpk this ends in an internal server error, and with an unknown client in an error
	 * page; otherwise the entry's last ping and details go to ActiveClientsDetails.jsp.
	 */
	private void a() {
		String cpk = request.getParameter("cpk");
		if (cpk == null) {
			displayInternalServerError();
			return;
		}
		ClientPingEntry entry = ClientPingManager.getInstance().getClient(cpk);
		if (entry == null) {
			displayError("Error", "Unable to fetch details about this client. Ensure client is running");
			return;
		}
		
		request.setAttribute("breadcrumbs", "<a href='app?operation=config&st=main'>Main Configuration</a>" 
				+ " | " + "<a href='app?operation=ac'>Remote clients</a>"
				+ " | " + "Client details"
		);
		request.setAttribute("onePing", entry.getLastPing());
		request.setAttribute("details", entry.getDetails());
		
		dispatchToJsp("ActiveClientsDetails.jsp");
	}
}
