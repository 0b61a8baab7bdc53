/*
 * Serves the category management page: with no button value it lists the site's categories, and
 * Remove, Add and SaveModified change the category table through ExCATEGORY before listing again.
 * Each listing goes through showManageCategories, which puts the root options and a cursor ordered
 * by CATID into the request for ManageCategory.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.CategoryOptions;
import com.velronia.sradef.db.ParentTreeCursor;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteProfileManager;

import java.sql.SQLException;

/**
 * Handles viewing or modifying categories.
 */
public class Category extends AbstractPageHandler {

	public Category() {
		super();
	}

	private void showManageCategories(String siteDirectory) {

		ParentTreeCursor tc = new ParentTreeCursor(dbConnection);
		request.setAttribute("categoryOptions", new CategoryOptions(dbConnection).buildRootOptions(siteDirectory));

		try {
			StringBuilder sb = new StringBuilder(PageRenderer.siteNameClause(siteDirectory));
			sb.append(" order by CATID");
			// The site clause from PageRenderer is the condition, ordering by CATID is appended,
			// and the cursor itself is handed to the JSP to iterate.
			tc.select(sb.toString());
			request.setAttribute("categories", tc);
		} catch (SQLException sqle) {
			LoggingFW.log(LoggingFW.ERROR, this, sqle.getMessage(), sqle);
			// The return stops a failed query from also forwarding to ManageCategory.jsp after the
			// error page.
			displayInternalServerError();
			return;
		}
		request.setAttribute("showHtmlPreview", "true");
		dispatchToJsp("ManageCategory.jsp");
	}

	@Override
	public boolean handle() {

		String buttonName = request.getParameter("sb");
		String siteDirectory = SiteProfileManager.getInstance().getSiteDirectory(request);

		// A missing button and the literal text null both mean a first visit, so only the list is
		// shown.
		if (buttonName == null || buttonName.equals("null")) {
			showManageCategories(siteDirectory);
		} else if (buttonName.equals("Remove")) {
			// catid must be numeric, since Integer.parseInt throws NumberFormatException and this
			// branch catches only SQLException.
			int categoryId = Integer.parseInt(request.getParameter("catid"));
			ExCATEGORY cs = new ExCATEGORY(dbConnection);
			try {
				// An ID that loads no row is skipped and the list is still shown.
				if (cs.load(new Integer(categoryId)))
					cs.delete();
				showManageCategories(siteDirectory);
			} catch (SQLException sqle) {
				LoggingFW.log(LoggingFW.ERROR, this, sqle.getMessage(), sqle);
				displayInternalServerError();
			}
		} else if (buttonName.equals("Add")) {

			// Add the category, and display the list again
			String siteDir = siteDirectory;
			String desc = request.getParameter("txt_catDesc");
			String strParentID = request.getParameter("sel_parent");
			int parentID;
			try {
				parentID = Integer.parseInt(strParentID);
			} catch (Exception e) {
				displayError("Invalid input error", "Supplied input is not valid. Specify a valid parent ID");
				return true;
			}

			ExCATEGORY cs = new ExCATEGORY(dbConnection);
			String parentHierarchy;
			try {
				// A negative parent ID makes a top-level category with the tree root; otherwise
				// the parent must exist. Example: parent 7 whose tree is root.3 gives the child
				// the tree root.3.7.
				if (parentID >= 0) {
					if (cs.load(new Integer(parentID)) == false) {
						displayError("Invalid input error", "Provided category ID was not found.");
						return true;
					} else {
						parentHierarchy = cs.getParenttree() + "." + cs.getCatid().toString();
					}
				} else {
					parentHierarchy = "root";
				}

				ExCATEGORY category = new ExCATEGORY(dbConnection);
				category.setDescription(desc);
				category.setParentid(new Integer(parentID));
				category.setParenttree(parentHierarchy);

				if (siteDir != null && siteDir.length() > 0)
					category.setSitename(siteDir);
				else
					category.setSitename(null);
				category.insert();

			} catch (SQLException sqle) {
				// An insert failure is only logged, and the list below is still shown without the
				// new row.
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to insert category", sqle);
			}
			showManageCategories(siteDir);

		} else if (buttonName.equals("Modify")) {
			dispatchToJsp("ModifyCategoryName.jsp");
		} else if (buttonName.equals("SaveModified")) {
			String modifiedCatName = request.getParameter("description");
			if (modifiedCatName == null || modifiedCatName.isEmpty()) {
				displayError("Error", "Category name cannot be left blank");
			} else {
				ExCATEGORY category = new ExCATEGORY(dbConnection);
				try {
					// A catid that matches no row leaves the table unchanged and still falls
					// through to the list.
					if (category.load(new Integer(request.getParameter("catid")))) {
						category.setDescription(modifiedCatName);
						category.update();
					}
				} catch (NumberFormatException nfe) {
					LoggingFW.log(LoggingFW.ERROR, this, nfe.getMessage(), nfe);
					displayInternalServerError();
					return true;
				} catch (SQLException sqle) {
					LoggingFW.log(LoggingFW.ERROR, this, sqle.getMessage(), sqle);
					displayInternalServerError();
					return true;
				}
				// After a successful save the list is shown again.
				showManageCategories(siteDirectory);
			}
		} else {
			// Any other button value reports the request as not handled here.
			return false;
		}

		return true;
	}
}
