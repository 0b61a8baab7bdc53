package com.velronia.sradef.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.upload.NewSiteData;
import com.velronia.sradef.util.ProfileFileSyncer;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.io.IOException;

/**
 * 
 * 
 * <p>
 * Title: sradefwb
 * </p>
 * <p>
 * Description: Harnesses the existing infrastructure used for creating a new site
 * 					to present a user with a test template.
 * </p>
 */
public class TestTemplate extends AddNewSite {

	/**
	 * Asks whether the uploaded template should be kept.
	 * 
	 */
	protected void displayLastStep() {

		// Yes goes to ResetSite.jsp. No sends the st=ok2del deletion step for this tname, skipping
		// the confirmation question.
		askQuestion(
				"Template upload is complete. Would you like to keep this "
						+ "template? <br><br>"
						+ "If you click "
						+ "<b>NO</b>" + " this template will be removed.",
				"ResetSite.jsp",
				StaticConfig.getInstance().getControllerPath()
						+ "?operation=rmtm&st=ok2del&tname="
						+ request.getAttribute("tname"));
	}

	/**
	 * Prepares a test site for the given template and shows the first
	 * questionnaire page.
	 * 
	 * @param tname name of the template to test
	 * 
	 */
	protected void displayStepOne(String tname) {

		// Remove the site directory, if found.
		SiteProfileManager.getInstance();
		File file;
		// Every test uses the fixed site templateTestSite. Its previous directory is deleted first
		// so each test starts empty, and a failed deletion stops with an error.
		String siteRoot = SiteProfileManager.getProfileRoot(
				"templateTestSite");
		if ((file = new File(siteRoot)).exists()) {
			if (GenericUtils.deleteRecursively(file) == false) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to delete " + siteRoot);
				displayInternalServerError();
				return;
			}
		}

		Template tt = TemplateRegistry.getInstance().findTemplate(tname);

		// Site record built in memory with status B; it is stored below as sessionsite.
		ExSITE mockedSesssion = new ExSITE(null);
		mockedSesssion.setSitename("templateTestSite");
		mockedSesssion.setDirname("templateTestSite");
		mockedSesssion.setStatus("B");

		// Fixed values stand in for what a real new-site form would collect.
		NewSiteData data = new NewSiteData();
		data.setEmail("tester@mail.example");
		data.setPassword("password");
		data.setSiteName("templateTestSite");
		data.setTemplateName(tname);
		data.setSiteCategory("Other");
		data.setVariables(tt.getVariables());

		// Create site directory
		SiteProfileManager.getInstance().createSite(data.getSiteName(), data.getSiteCategory(),
				data.getTemplateName(), data.getVariables());

		// Update pages in site directory
		ProfileFileSyncer pfs = new ProfileFileSyncer();
		// A sync failure is only logged, and the questionnaire is still shown.
		try {
			pfs.syncSiteFiles(mockedSesssion);
		} catch (IOException ioe) {
			LoggingFW.log(
					LoggingFW.ERROR,
					this,
					"Unable to synchronize JSP files. "
							+ ioe.getMessage());
		}

		// Both objects are kept in the session for the later questionnaire steps.
		request.getSession().setAttribute("newSiteDataHolder", data);
		request.getSession().setAttribute("sessionsite", mockedSesssion);
		response.addHeader("Cache-Control", "no-cache");

    displayVariableQuestionaire(data, 0);

	}

	/**
	 * Handles the steps of testing a template.
	 */
	public boolean handle() {

		String tname = request.getParameter("tname");
		String st = request.getParameter("st");

		if (tname == null || tname.length() == 0) {
			displayError("Invalid request", "Your request is either invalid or incomplete");
			return true;
		}
		
		// Set before any branch; displayLastStep reads tname back from the request.
		request.setAttribute("nextOpp", "testt");
		request.setAttribute("tname", tname);
		
		if (st == null || st.length() == 0) {
			displayStepOne(tname);
			return true;
		}

		// st=3 handles a questionnaire answer; any other st value does nothing.
		if (st.equals("3")) {
			handleQuestionaire();
			return true;
		}
		return true;

	}
}
