package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Display the parent and child categories and links to pages in those
 * categories.
 */
public class DisplayCategories extends AbstractPageHandler {

	/**
	 * Constructor
	 */
	public DisplayCategories() {
		super();
	}

	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 * @return true if this class is able to process the request, false
	 *         otherwise
	 */
	@Override
	public boolean handle() {

		String parent = request.getParameter("cid"); // parent category ID
		String cidx = request.getParameter("rcr"); // recursion level 1, 2, etc.

		// Without rcr the recursion depth is 3.
		if (cidx == null) {
			cidx = "3";
		}

		String strCatId = parent;
		int deepLevel;
		String siteDirectory = null;

		try {
			// Validated before cid, so a bad rcr is reported even when cid is also missing.
			deepLevel = Integer.parseInt(cidx);
		} catch (NumberFormatException nfe) {
			displayError("Incomplete request", "A required parameter is missing from the request.");
			return true;
		}

		if (strCatId == null) {
			displayError("Incomplete request", "A required parameter is missing from the request.");
			return true;
		}

		if (StaticConfig.getInstance().isHostBased()) {
			siteDirectory = SiteProfileManager.getInstance().getSiteDirectory(request);
			// An empty site directory becomes null, which means no site filter.
			if (siteDirectory.length() == 0) {
				siteDirectory = null;
			}
		}

		ExCATEGORY category = null;
		int categoryID;
		try {
			categoryID = Integer.parseInt(strCatId);
			category = new ExCATEGORY(dbConnection);
			if (!category.load(new Integer(categoryID))) {
				category = null;
			}
		} catch (NumberFormatException nfe) {
			PageRenderer pr = new PageRenderer();
			category = pr.findCategory(dbConnection, strCatId, siteDirectory);
		} catch (SQLException sqle) {
			LoggingFW.log(LoggingFW.ERROR, this, sqle.getMessage(), sqle);
			displayInternalServerError();
			return true;
		}

		ArrayList list = new ArrayList(100);

		// Check if the request contained a category at all. If this is the
		// case, just display an empty category.
		if (category == null && strCatId != null && strCatId.length() > 0) {
			request.setAttribute("pages", list);
			request.setAttribute("catHeader", "");
			dispatchToJsp("DisplayCategory.jsp");
			return true;
		}
		PageRenderer pr = new PageRenderer();

		// category can be null here only when cid was empty.
		boolean result = pr.collectCategoryLinks(this.dbConnection, list, category, deepLevel, siteDirectory);

		if (!result) {
			displayInternalServerError();
			return true;
		}

		if (category == null) {
			request.setAttribute("catHeader", "");
		} else {
			request.setAttribute("catHeader", category.getDescription());
		}
		request.setAttribute("pages", list);

		// Now that we have successfully retrieved all links related to this
		// category, let's go ahead and collect the URLs of pages in this
		// category
		String categoryPageList = pr.buildCategoryHtml(this.dbConnection, category, strCatId, siteDirectory);

		request.setAttribute("pageUrls", categoryPageList);
		dispatchToJsp("DisplayCategory.jsp");
		return true;
	}
}
