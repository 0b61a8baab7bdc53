/*
 * Re-applies a site's existing template as a multi-step flow driven by the "st" parameter, reusing
 * the questionnaire machinery inherited from AddNewSite. Step "goa" restores the template from the
 * site's profile directory, writes its files, and stores the NewSiteData and Template in the
 * session. Step "3" saves each answered batch of variables, rewrites the template files, and shows
 * the next questionnaire page until none remain. The image site is rejected before any step runs,
 * and any other non-empty st value produces no output.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.upload.NewSiteData;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.util.SiteProfileManager;

import java.util.List;

public class ReapplyTemplate extends AddNewSite {

	protected void displayFirstStep() {
		dispatchToJsp("ReapplyTemplateConfirmation.jsp");
	}

	/**
	 * Returns true only after an error page has been shown, so the caller must stop. The image
	 * site is the one treated as the default site here.
	 */
	protected boolean checkForDefaultSite() {
		if (SiteProfileManager.getInstance().isImageSite(request)) {
			displayError("Error", "You cannot reload the template for the default site");
			return true;
		}
		
		return false;
	}


	@Override
	public boolean handle() {
		String st 		 = request.getParameter ("st"				);

		// This check runs before the st dispatch, so the image site never sees even the
		// confirmation page.
		if (checkForDefaultSite()) return true;

		if (st==null || st.trim().length() == 0) {
			displayFirstStep();
		} else if (st.equals("goa")) {
			startReapplicationProcess();
		} else if (st.equals("3")) {
			handleQuestionaire("The originally selected template was re-applied successfully");
		}

		return true;
	}

	/**
	 * Saves the variables of the current step and displays the next questionnaire step. If no step is left, the given
	 * message is displayed.
	 * 
	 * @param message Message displayed when the process is complete
	 */
	protected void handleQuestionaire (String message) {
		// This session object is stored by startReapplicationProcess. If it is absent, step "3"
		// was reached without "goa" or the session was lost.
		NewSiteData newSiteData = (NewSiteData)request.getSession().getAttribute("newSiteDataHolder");
		if (newSiteData == null) {
			displayError("Session expired", "Your session has most likely expired, which occurs due to a long period of inactivity.");
			return;
		}

		request.setAttribute("nextOpp", worker.getOperation());

		// The returned type picks the next page: "Text" shows questionnaire kind 1 and "Anchor"
		// shows kind 2. Any other value, or a questionnaire call that returns false, counts as
		// completion. For example, "Anchor" with a false result falls through to the completion
		// message.
		String val = saveModifiedVariables(newSiteData);

		boolean bFlag = false;
		if ( val.equals("Text")) {
			if (!displayVariableQuestionaire(newSiteData, 1)) 
				bFlag = false;
			else 
				bFlag = true;
		} else if (val.equals("Anchor")) {
			if (!displayVariableQuestionaire(newSiteData, 2)) 
				bFlag = false;
			else 
				bFlag = true;
		}

		if (!bFlag){
			displayError("Process completed successfully", message);
			request.getSession().removeAttribute("NoCachePlease");
		}
	}

	/**
	 * Saves variables from the request into the current template object.
	 *
	 * @return Type of next variable
	 */
	@Override
	protected String saveModifiedVariables (NewSiteData newSiteData) {
		// The Template object comes from the session, where startReapplicationProcess stored it,
		// and is rewritten with the variables merged from the request.
		Template template = (Template)request.getSession().getAttribute("currentTemplateObject");
		String val = saveModifiedVariablesFromRequest (newSiteData);

		SiteProfileManager profileManager = SiteProfileManager.getInstance();
		profileManager.writeTemplateFiles (newSiteData.getSiteName(), newSiteData.getDescription(), template, 
				newSiteData.getVariables(), false);

		return val;
	}

	/**
	 * Loads the currently selected template from the profile directory.
	 */
	protected void startReapplicationProcess () {
		Template template = new Template();
		template.enableBackup();
		
		// The profile path is resolved relative to the fixed htdocs/webapps/ROOT/ prefix.
		// restoreBackup relies on enableBackup having been called first, and on failure the
		// template's own error message is both logged and shown.
		String profileDir = "htdocs/webapps/ROOT/" + SiteProfileManager.getInstance().getProfilePath(request);
		if (!template.restoreBackup(profileDir)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to load template from current folder. " + template.getErrorMessage());
			displayError("Error", template.getErrorMessage());
			return;
		}

		ExSITE site = SiteProfileManager.getInstance().getSite(request);
		String siteName = site.getSitename();
		// The site category serves as the description passed to writeTemplateFiles.
		String description = site.getSitecategory();
		List listVariables = template.getVariables();

		NewSiteData newSiteData = new NewSiteData();
		newSiteData.setProfileDirectory(profileDir);
		newSiteData.setVariables(listVariables);

		// Set these as you will need it while copying template files
		newSiteData.setSiteName(siteName);
		newSiteData.setDescription(description);
		
		// Files are written once with the restored variables before any answers arrive. The first
		// questionnaire page then opens with kind 0.
		SiteProfileManager.getInstance().writeTemplateFiles(siteName, description, template, listVariables, false);
		
		request.getSession().setAttribute("newSiteDataHolder", newSiteData);
		request.getSession().setAttribute("currentTemplateObject", template);
		request.setAttribute("nextOpp", worker.getOperation());
		displayVariableQuestionaire(newSiteData, 0);
	}
}
