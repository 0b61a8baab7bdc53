/*
 * Switches the session to a named site and runs an operation for it. The proxysitename parameter
 * picks the SITE row, which is stored on the session, and proxyopp names the operation forwarded
 * to. Missing parameters, an unknown site or a database error each end in an error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.SQLException;

public class MakeSecure extends AbstractPageHandler {
	
	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		String siteName = request.getParameter ("proxysitename");
		String proxyOpp = request.getParameter("proxyopp");
		
		if (siteName == null || proxyOpp == null) {
			displayError ("Error", "A required parameter is either incorrect or is missing in your request");
			return true;
		}
		
		ExSITE s = new ExSITE(dbConnection);
		try {
			if (s.loadBySiteName(siteName)) {
				SiteProfileManager.getInstance();
				// Order matters: the site is set on the session before the forward, so the
				// operation forwarded to runs after the change.
				SiteProfileManager.setSessionSite(request, s);
				worker.forwardOperation(proxyOpp, request, response);
			} else {
				LoggingFW.log (LoggingFW.ERROR, this, 
						new StringBuilder("A request was received to make ")
						.append(siteName)
						.append(" secure, but this SITE does not exist in the system.")
						.toString());
				displayError ("Error", "Your site name is invalid. Please contact support if this problem persists");
			}
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			displayInternalServerError();
		}
		return true;
	}
	
}
