package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.upload.NewSiteData;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * Changes the theme of the web site
 */
public class ChangeTemplate extends ReapplyTemplate {
	public ChangeTemplate() {
		super();
	}

	/**
	 * Deletes the files in the resources folder, if present. We look for the
	 * file TemplateResources.txt. If found, every file listed therein is
	 * deleted from the resources folder.
	 */
	protected void deleteOlderFilesFromResourcesFolder() {

		// The profile path is appended directly, so it must end with a separator for the names
		// built below to be correct.
		String resourcePrefix = "htdocs/webapps/ROOT/" + SiteProfileManager.getInstance().getProfilePath(request);

		// First, check to see if there is a file called TemplateResources.txt
		File oldResourcesFile = new File(resourcePrefix + "TemplateResources.txt");

		if (!oldResourcesFile.exists()) {
			return;
		}

		// File exists, read it line by line, and delete files listed in it.
		try (FileReader reader = new FileReader(oldResourcesFile);
				LineNumberReader lineReader = new LineNumberReader(reader)) {
			String line;
			// Each line is one file name relative to the resources folder; files that are already
			// gone are ignored because the result of delete is not checked.
			while ((line = lineReader.readLine()) != null) {
				File f = new File(resourcePrefix + "resources/" + line);
				f.delete();
			}

		} catch (IOException ioe) {
			LoggingFW.log(LoggingFW.ERROR, this, ioe.getMessage(), ioe);
		}
	}

	protected void displayStepOne() {
		dispatchToJsp("ChangeTemplateConfirmation.jsp");
	}

	@Override
	public boolean handle() {

		// Nothing else happens when checkForDefaultSite reports true.
		if (checkForDefaultSite())
			return true;

		// Caching is not required in this step
		request.getSession().setAttribute("NoCachePlease", "true");
		response.setHeader("Cache-Control", "no-cache, must-revalidate");
		String st = request.getParameter("st");

		// With no step the confirmation page is shown; "goa" and "np" show the gallery or page
		// through it, "2" applies the chosen template, and "3" processes the answers.
		if (st == null || st.equals("")) {
			displayStepOne();
		} else if (st.equals("goa") || st.equals("np")) {
			request.setAttribute("nextOpp", worker.getOperation());
			this.displayTemplates(null);
		} else if (st.equals("2")) {
			this.startChangingProcess();
		} else if (st.equals("3")) { // The user is responding to the variable
										// questionaire
			handleQuestionaire("A new template has been applied successfully");
		}

		return true;
	}

	/**
	 * Retrieves the new template name and starts collection of variables
	 */
	protected void startChangingProcess() {

		NewSiteData data = new NewSiteData();

		if (request.getParameter("tname") == null) {
			displayError("Incomplete request", "Your request did not contain a mandatory field. Cannot continue.");
			return;
		}

		String siteFolder = SiteProfileManager.getInstance().getSiteDirectory(request);

		// Populate the NewSiteData object as if this is a new site
		data.setTemplateName(request.getParameter("tname"));
		data.setSiteDirectory(siteFolder);
		data.setCurrentTemplate(SiteProfileManager.getInstance().getSite(request).getSitecategory());

		// Delete the contents of "resources" folder since the new template
		// will install files into this same folder
		deleteOlderFilesFromResourcesFolder();

		// The variables come from the new template, not the current one.
		Template t = TemplateRegistry.getInstance().findTemplate(data.getTemplateName());
		data.setVariables(t.getVariables());

		SiteProfileManager.getInstance().createSite(data.getSiteDirectory(), data.getCurrentTemplate(),
				data.getTemplateName(), data.getVariables());

		// The session values are read again in step "3" when the questionnaire is answered.
		request.getSession().setAttribute("newSiteDataHolder", data);
		request.getSession().setAttribute("currentTemplateObject", t);
		request.setAttribute("nextOpp", worker.getOperation());

		// Starts the questionnaire at index 0; false means no form could be shown.
		if (this.displayVariableQuestionaire(data, 0)) {
			return;
		}

		// If we reached here, that means we could not display a valid HTML
		// form.
		LoggingFW
				.log(LoggingFW.ERROR, this, "Trying to add a new site, but it seems that the questionnaire method returned false. ",
						new Throwable());
		displayInternalServerError();
	}
}
