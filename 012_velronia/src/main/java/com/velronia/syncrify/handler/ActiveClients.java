/*
 * Serves the remote-clients admin pages, choosing an action from the "st" parameter and falling
 * back to the client list when it is absent or unrecognised. Actions on one client look it up in
 * ClientPingManager by the "cpk" parameter. When the client's return code is 1, the action queues
 * a command by giving that AdminRequestHandler a new return code and payload; otherwise the page
 * reports that an earlier request is still pending. Outcomes reach the JSPs as the statCode and
 * errorMsg request attributes.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.DelimitedString;
import com.velronia.syncrify.clientadmin.ClientPingManager;
import com.velronia.syncrify.server.AdminRequestHandler;

public class ActiveClients extends SyncrifyHandler {

	protected void dealWithIt() {
		
		
		String subTask;
		// Any "st" value not matched below falls through to showClientList at the end of the
		// method.
		if ( (subTask = request.getParameter("st")) != null ){
			if (subTask.equals("details")){
				showClientDetails();
				return;
			} else if (subTask.equals("fr")){
				// This is a request for a file restore operation

				String clientPk = request.getParameter("cpk");
				String definedProfile = request.getParameter("pn");
				AdminRequestHandler client;
				if ((client = ClientPingManager.getInstance().getClient(clientPk)) != null) {
					
					// A return code of 1 is the only state in which a new command is accepted; a
					// restore sets code 2 with the "pn" profile name as payload. Any other code
					// leaves the pending command untouched and reports statCode -2.
					if (client.getReturnCode() == 1) {
						
						client.setReturnCode(2);
						client.setPayload(definedProfile);
						request.setAttribute("statCode", "1");
						
					} else {
						
						request.setAttribute("statCode", "-2");
						request.setAttribute("errorMsg", "<h3>Please wait...</h3>A previous request has not been processed yet. Please wait about a minute and resubmit this request.");
					}
					
				} else {
					request.setAttribute("statCode", "-1");
					request.setAttribute("errorMsg", "Unable to locate client record. Please try again.");
				}
				
				// Every outcome renders the details page, including a missing client; in that case
				// showClientDetails shows its own error page instead.
				showClientDetails();
				return;
				
			} else if (subTask.equals("slog")){
				// Ask for the email addresses the client's logs are sent to
				
				dispatchToJsp("ActiveClientAskForEmail.jsp");
				return;

			} else if (subTask.equals("slogs")){
				// Request the client to send its logs to the given email addresses
				
				String email = request.getParameter("email");
				String clientPk = request.getParameter("cpk");

				DelimitedString o = new DelimitedString (email, ",");
				for (int i = 0; i < o.getTokenCount(); i++){
					if (!EmailValidator.isValidEmail(o.getToken(i))){
						request.setAttribute("statCode", "-1");
						request.setAttribute("errorMsg", escapeHtml(o.getToken(i)) + " is not a valid email address.");
						showClientDetails();
						return;
					}
				}

				AdminRequestHandler client;
				if ((client = ClientPingManager.getInstance().getClient(clientPk)) != null) {
					
					if (client.getReturnCode() == 1) {
						
						// Code 3 carries the whole comma-separated string as its payload. Success
						// reports statCode 2 rather than 1, which tells it apart from a restore on
						// the shared details page.
						client.setReturnCode(3);
						client.setPayload(email);
						request.setAttribute("statCode", "2");
						
					} else {
						
						request.setAttribute("statCode", "-2");
						request.setAttribute("errorMsg", "<h3>Please wait...</h3>A previous request has not been processed yet. Please wait about a minute and resubmit this request.");
					}
					
				} else {
					request.setAttribute("statCode", "-1");
					request.setAttribute("errorMsg", "Unable to locate client record. Please try again.");
				}
				
				showClientDetails();
				return;
				
			} else if (subTask.equals("adm")) {
				
				// This action only sets page-layout flags for ActiveClientAdminister.jsp and does
				// no client lookup.
				request.setAttribute("showSyncrifyRadmin.css", "true");
				 request.setAttribute("hideSideBar", "true");
				 request.setAttribute("hideForms", "true");
				 request.setAttribute("hideContextMenu", "true");
				 
				 dispatchToJsp("ActiveClientAdminister.jsp");
				return;				
			} else if (subTask.equals("dcomm")) {
				
				String confirm = request.getParameter("confirm");
				String clientPk = request.getParameter("cpk");
				
				AdminRequestHandler client;
				if ((client = ClientPingManager.getInstance().getClient(clientPk)) == null) {
					request.setAttribute("statCode", "-1");
					request.setAttribute("errorMsg", "Unable to locate client record. Please try again.");					
				} else {
					// The first visit, without "confirm", shows the confirmation page with the
					// client's host and IP. Any non-null "confirm", whatever its content, queues
					// code 7 with payload "OK".
					if (confirm != null){
						if (client.getReturnCode() == 1) {
							client.setReturnCode(7);
							client.setPayload("OK");
							request.setAttribute("statCode", "1");
						}else {
							request.setAttribute("statCode", "-2");
							request.setAttribute("errorMsg", "<h3>Please wait...</h3>A previous request has not been processed yet. Please wait about a minute and resubmit this request.");
						}
						
						showClientList();
						return;
						
					} else {
						request.setAttribute("hostName", client.getHostName());
						request.setAttribute("ipAddress", client.getClientIP());

						dispatchToJsp("ConfirmDecommissioning.jsp");						
					}
				}
				return;
				
			}
		}
		
		showClientList();
		
		
	}
	
	private void showClientList()
	{
		// encodeURL can carry the session id when cookies are unavailable; "&st=main" is appended
		// after encoding.
		String urlMain = response.encodeURL("app?operation=config");
		String breadcrumbs = "<a href='" + urlMain + "&st=main'>Main Configuration</a> | Remote clients";
		request.setAttribute("breadcrumbs", breadcrumbs);

		ClientPingManager r;
		request.setAttribute("activeClients", (r = ClientPingManager.getInstance()).listClients());
		
		dispatchToJsp("ActiveClients.jsp");
	}
	
	private void showClientDetails ()
	{
		String clientPk;
		// A missing "cpk" is treated as an internal server error rather than as a failed lookup.
		if ((clientPk = request.getParameter("cpk")) == null){
			displayInternalServerError();
			return;
		}

		AdminRequestHandler client;
		if ((client = ClientPingManager.getInstance().getClient(clientPk)) == null) {
			displayError("Error", "Unable to fetch details about this client. Ensure client is running");
		} else {
			String urlMain = response.encodeURL("app?operation=config");
			String breadcrumbs = "<a href='" + urlMain + "&st=main'>Main Configuration</a> | <a href='app?operation=ac'>Remote clients</a> | Client details";
			request.setAttribute("breadcrumbs", breadcrumbs);
	
			// Two views of the same client are exposed: a summary bean and a detail bean.
			request.setAttribute("onePing", client.toBean());
			request.setAttribute("details", client.toDetailBean());
			dispatchToJsp("ActiveClientsDetails.jsp");
		}
				
	}
	
	// The error message is rendered as HTML, so user input placed in it is escaped
	private static String escapeHtml(String s) {
		// A null input returns null rather than an empty string.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		// The five HTML-special characters are mapped to entities and everything else is copied
		// unchanged; for example, "<b>" becomes "&lt;b&gt;".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
