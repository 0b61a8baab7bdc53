package com.velronia.sradef.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.apps.CustomAppRegistry;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

/**
 * Displays the content management menu.
 */
public class ContentManagementSystem extends AbstractPageHandler {

	public ContentManagementSystem() {
		super();
	}

	public boolean handle() {

		// Session data left from a different site is cleared, otherwise the
		// GUI would show stale content.
		if (!SiteProfileManager.getInstance().isSameSite(request, dbConnection)) {
			PageRenderer.clearSiteSession(request);
		}

		// Extended options need host based mode and the 0x200 permission flag
		if (StaticConfig.getInstance().isHostBased() && (worker.getAccessLevel() & 0x200) == 512) {
			this.request.setAttribute("extendedOptions", "true");
		} else {
			this.request.setAttribute("extendedOptions", "false");
		}

		// Load all the tips
		RegexUtil.setTip(request, "TipAdminMenu.tip");

		// x is the same object as this.
		ContentManagementSystem x = this;
		x.request.setAttribute("customApps", CustomAppRegistry.getInstance().getActiveApplications());
		x.request.setAttribute("showTabs", "true");
		
		dispatchToJsp("CMSMenu.jsp");
		return true;
	}

}
