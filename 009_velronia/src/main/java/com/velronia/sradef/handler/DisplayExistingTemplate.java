package com.velronia.sradef.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows thumbnails of available templates.
 */
public class DisplayExistingTemplate extends AbstractPageHandler {
	protected static final int IMAGES_PER_PAGE = 9; // This is number of

	// images per page

	/**
	 * Display the list of templates
	 */
	protected void displayTemplates(String opp) {

		int currentOffSet = 0;
		int lastOffSet;
		String p = request.getParameter("p");
		String categoryName = request.getParameter("categoryName");

		// Only numeric p values are used, otherwise page 0 is shown.
		if (p != null && GenericUtils.isNumeric(p)) {
			currentOffSet = Integer.parseInt(p);
		}

		if (categoryName == null) {
			// Try to examine the session
			categoryName = (String) request.getSession().getAttribute("FilteredCategoryName");

			// Nothing in the session, then use all
			if (categoryName == null) {
				categoryName = "ALL_CATEGORIES";
			}
		}

		List list;
		if (categoryName.equals("ALL_CATEGORIES")) {
			list = TemplateRegistry.getInstance().getTemplatesWithPrefix(opp);
		} else {
			list = TemplateRegistry.getInstance().getCategoryTemplates(opp, categoryName);
		}

		// Store this category for the future
		request.getSession().setAttribute("FilteredCategoryName", categoryName);

		// The last page index is count / 9, e.g. 18 templates give 2, which is one past the last
		// full page.
		lastOffSet = list.size() / IMAGES_PER_PAGE;

		// Cap the requested page so that it does not go beyond the last view.
		if (currentOffSet > lastOffSet) {
			currentOffSet = lastOffSet;
		}

		List<Template> tobeListed = new ArrayList<Template>(IMAGES_PER_PAGE);
		Template t;

		int start = currentOffSet * IMAGES_PER_PAGE;
		int len = 0;
		// Adds at most 9 templates, starting at page * 9.
		while (len < IMAGES_PER_PAGE && start < list.size()) {
			t = (Template) list.get(start);
			LoggingFW.log(LoggingFW.INFO, this, "Adding: " + t.getTemplateName());
			tobeListed.add(t);
			start++;
			len++;
		}

		// This holds category IDs and their names for displaying them in a
		// dropdown
		request.setAttribute("categoryOptions", TemplateRegistry.getInstance().buildCategoryOptions(
				categoryName == null ? "" : categoryName));

		request.setAttribute("currentOpp", worker.getOperation());
		request.setAttribute("templates", tobeListed);

		setDisplayAttribute();

		setPageNavigation(currentOffSet, lastOffSet, list.size());
		request.setAttribute("imagePreviewStyle", "true");

		dispatchToJsp("TemplateGallery.jsp");
	}

	@Override
	public boolean handle() {
		if (!SiteProfileManager.getInstance().isSameSite(request, dbConnection)) {
			PageRenderer.clearSiteSession(request);
		}

		String operation = worker.getUserName();
		displayTemplates(operation);
		return true;
	}

	/**
	 * Sets the attributes that control what is shown for each template
	 */
	protected void setDisplayAttribute() {
		// A delete link will be displayed for each image
		request.setAttribute("displayDeleteLink", "yes");

	}

	/**
	 * Displays next / prev for the existing template images
	 */
	protected void setPageNavigation(int currentPage, int lastPage, int imgCount) {

		// No navigator for a single page, or for exactly 9 templates where lastPage is 1.
		if (lastPage == 0 || (lastPage == 1 && imgCount % IMAGES_PER_PAGE == 0)) {
			request.setAttribute("navigator", "");
			return;
		}

		int min;

		String lck = "<a href='" + StaticConfig.getInstance().getControllerPath() + "?operation=" + worker.getOperation();

		String first = lck + "&st=np&p=0'>First</a>";
		String last = lck + "&st=np&p=" + lastPage + "'>Last</a>";
		String next;
		String previous;

		if (currentPage == lastPage)
			next = "Next";
		else
			next = lck + "&st=np&p=" + (currentPage + 1) + "'>Next</a>";

		if (currentPage == 0)
			previous = "Previous";
		else
			previous = lck + "&st=np&p=" + (currentPage - 1) + "'>Previous</a>";

		// Current Page is greater than 5 -- that is, we want to start
		// displaying at least 10 pages
		if (currentPage <= 5) {
			min = 0;
		} else {

			min = (currentPage - 5);
		}

		StringBuffer sb = new StringBuffer(4096);
		sb.append(first).append(" | ").append(previous);

		for (int i = min; i < min + 10; i++) {

			sb.append(" ");
			// Indexes past lastPage are written as plain numbers without a link.
			if (i > lastPage) {
				// Don't add a hyper link if we are out of range
				sb.append(i + 1);
			} else {
				sb.append(lck).append("&st=np&p=").append(i).append("'>").append(i + 1).append("</a>");
			}
		} // for

		sb.append(" ").append(next).append(" | ").append(last);

		request.setAttribute("navigator", sb.toString());
	}

}
