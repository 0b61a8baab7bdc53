/*
 * Lists the stored pages for the current site sorted by a chosen column and forwards the
 * AccessKeyList to ExistingPageListHolder.jsp. The sort key comes from the sortby parameter, else
 * the session's ExistingPageListSortOrder, else sname, and the chosen key is written back to the
 * session so later visits keep it.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.AccessKeyList;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.SQLException;

/**
 * Display the list of available pages.
 */
public class DisplayExistingPageList extends AbstractPageHandler {

	/**
	 * Constructor
	 */
	public DisplayExistingPageList() {
		super();
	}

	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		String sortby = request.getParameter("sortby");
		AccessKeyList akl = new AccessKeyList(dbConnection);
		String strCustomizedClause;

		try {
			if (StaticConfig.getInstance().isHostBased()) {
				String siteDirectory = SiteProfileManager.getInstance().getSiteDirectory(request);
				strCustomizedClause = PageRenderer.siteNameClause(siteDirectory);
			} else {
				// The always-true condition keeps all pages when sites are not told apart by host;
				// the order clause is appended to it either way.
				strCustomizedClause = " 1 = 1 ";
			}

			// If we were supplied with parameter, use that
			if (sortby == null) {
				// Otherwise, see if the session contains one
				sortby = (String) request.getSession().getAttribute("ExistingPageListSortOrder");
				if (sortby == null) {
					sortby = "sname"; // Nothing found in the session?
					// Use short name by default
				}
			}

			// Remember it in session
			request.getSession().setAttribute("ExistingPageListSortOrder", sortby);

			if (sortby.equals("sname")) {
				strCustomizedClause += " order by SHORTNAME";
			} else if (sortby.equals("lastmodified")) {
				strCustomizedClause += " order by LASTMODIFIED desc";
			} else if (sortby.equals("subject")) {
				strCustomizedClause += " order by SUBJECT";
			} else {
				// Unknown sort keys fall back to ID order, though the unrecognized value has
				// already been saved in the session.
				strCustomizedClause += " order by ID";
			}

			akl.select(strCustomizedClause);
		} catch (SQLException sqle) {
			LoggingFW.log(LoggingFW.ERROR, this, sqle.getMessage(), sqle);
			displayInternalServerError();
			return true;
		}

		request.setAttribute("existingPages", akl);
		dispatchToJsp("ExistingPageListHolder.jsp");
		return true;
	}
}
