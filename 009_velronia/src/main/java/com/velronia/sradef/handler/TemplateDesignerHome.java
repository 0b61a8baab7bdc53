/*
 * Shows the template designer home page for the logged-in user, first clearing the site session
 * data whenever isSameSite returns false.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

public class TemplateDesignerHome extends AbstractPageHandler {

	public boolean handle(){
		
		// Same site?
		if (SiteProfileManager.getInstance().isSameSite(request, dbConnection) == false)
			PageRenderer.clearSiteSession(request);
		
		// Forward to TemplateDesignerHome.jsp
		request.setAttribute("loggedInUser", worker.getUserName());
		dispatchToJsp("TemplateDesignerHome.jsp");
		return true;
		
	} // handle()
}
