/*
 * Drives a multi-step site-creation wizard selected by the "st" request parameter. With no step it
 * shows the site-details form. Step "1" validates name, email and password and stores a
 * NewSiteData in the session under "newSiteDataHolder". Step "2" records the chosen template,
 * creates or reuses the SITE row with status "B" and builds the profile; for a new site it also
 * adds an admin login and two default domains. Step "3" saves each questionnaire's answers (Text,
 * then Anchor, then Image) to the session data and a TemplateVariables.txt properties file. Once
 * no questionnaire remains, step "3" marks the site "A", creates anchor pages and default
 * categories, and emails a welcome message.
 */
package com.velronia.sradef.handler;

import com.velronia.ajaxfe.netutil.NewCustomerHolder;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.apps.CustomAppRegistry;
import com.velronia.sradef.c.AppEventDispatcher;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.ExDOMAINS;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.ItemRecord;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.upload.NewSiteData;
import com.velronia.sradef.util.ProfileFileSyncer;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class AddNewSite extends DisplayExistingTemplate {

	
	/**
	 * Session attribute holding a NewCustomerHolder; when it is absent, the last block of
	 * handleQuestionaire returns early.
	 */
	public static final String NEW_CUST_HOLDER_VARIABLE = "NewCustomerHolder";

	
	/**
	 * Inserts a top-level category (parent id -1); an SQL failure is only logged, so site setup
	 * carries on without it.
	 */
	private void createDefaultCategory(String sitename, String label) {
		ExCATEGORY category = new ExCATEGORY(dbConnection);
		category.setSitename(sitename);
		category.setDescription(label);
		category.setParentid(new Integer(-1));
		try {
			category.insert();
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
	}

	/**
	 * Final wizard page, shown both for the template test site and after a real site is activated.
	 */
	protected void displayLastStep() {
		dispatchToJsp("SetupCompleted.jsp");
	}

	@Override
	protected void setDisplayAttribute() {
		request.setAttribute("displaySelectLink", "yes");
	}

	
	/**
	 * Renders the site-details form; also reused to redisplay it with the error attributes set by
	 * validateSiteRequest.
	 */
	private void displayStepOne2() {
		request.setAttribute("stepStr", "Step 2 of 6");
		this.dispatchToJsp("AddSiteStep1.jsp");

	}

	/**
	 * qt is the earliest stage still allowed: 0 permits Text, 1 starts at Anchor, 2 allows only
	 * Image. The first type at or after that stage with at least one variable is shown and true
	 * returned; false means none remain. Example: qt=1, no Anchor variables but two Image ones, so
	 * the Image form is shown as "Step 6 of 6".
	 */
	protected boolean displayVariableQuestionaire(NewSiteData site, int qt) {

		// Refreshes labels from the saved file so answers given earlier prefill the form.
		loadTemplateVariablesFromFile();

		if (qt == 0 && site.countType("Text") > 0) {
			request.setAttribute("varType", "Text");
			request.setAttribute("varList", site.getVariables());
			request.setAttribute("stepStr", "Step 4 of 6");
			dispatchToJsp("VariableQuestionnaire.jsp");
			return true;
		}
		if (qt <= 1 && site.countType("Anchor") > 0) {
			request.setAttribute("varType", "Anchor");
			request.setAttribute("varList", site.getVariables());
			request.setAttribute("stepStr", "Step 5 of 6");
			dispatchToJsp("VariableQuestionnaire.jsp");
			return true;
		}
		if (qt <= 2 && site.countType("Image") > 0) {
			request.setAttribute("varType", "Image");
			request.setAttribute("varList", site.getVariables());
			request.setAttribute("stepStr", "Step 6 of 6");
			dispatchToJsp("VariableQuestionnaire.jsp");
			return true;
		}
		return false;
	}

	/**
	 * Path relative to the working directory: "htdocs/webapps/ROOT", then the profile root, then a
	 * separator and "TemplateVariables.txt". No separator is inserted before the profile root.
	 */
	protected String getTemplateVariableFileName(String sitename) {
		StringBuilder b = new StringBuilder("htdocs/webapps/ROOT");

		SiteProfileManager.getInstance();
		b.append(SiteProfileManager.getProfileRoot(sitename)).append(
				GenericUtils.FILE_SEPARATOR).append("TemplateVariables.txt");
		return b.toString();

	}

	/**
	 * Every branch returns true; an unrecognised st value dispatches nothing.
	 */
	@Override
	public boolean handle() {
		String st = request.getParameter("st");
		if (st == null || st.length() == 0) {
			// Missing or empty st starts the wizard.
			displayStepOne2();
		} else if (st.equals("1")) {
			// Validate request.
			if (validateSiteRequest()) {
				// On success the template list follows; on failure the form is redisplayed with
				// the messages collected during validation.
				request.setAttribute("stepStr", "Step 2 of 5");
				displayTemplates(null);
			} else {
				displayStepOne2();
			}
		} else if (st.equals("2")) {

			// Site name, email and other details are valid.
			AddNewSite c = this;
			// Written by step "1"; null after a session timeout or when step "2" is reached
			// directly.
			NewSiteData siteData = (NewSiteData) request.getSession()
					.getAttribute("newSiteDataHolder");

			if (siteData == null) {
				c.displayError("Session expired",
						"Your session has expired. Please start the site creation process again");
				return true;
			}

			if (c.request.getParameter("tname") == null) {
				c.displayError("Incomplete request",
						"Your request did not contain a mandatory field. Cannot continue.");
				return true;
			}

			boolean siteAlreadyExists = false;
			siteData.setTemplateName(c.request.getParameter("tname"));

			boolean returnVal = false;
			ExSITE site = new ExSITE(c.dbConnection);
			try {
				// On SQLException returnVal stays false, so the code proceeds as if no site exists
				// and attempts an insert.
				returnVal = site.loadBySiteName(siteData.getSiteName());
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, c, e.getMessage(), e);
			}
			if (!returnVal) {
				// New sites start with status "B"; validateSiteRequest deletes a "B" site of the
				// same name, so an abandoned wizard does not block the name. Expiry is now plus
				// 2592000000 ms, i.e. 30 days.
				site.setCreatedon(new Timestamp(System.currentTimeMillis()));

				site.setSitename(siteData.getSiteName());
				site.setStatus("B");
				site.setExpdate(new Timestamp(System.currentTimeMillis()
						+ 2592000000L));
				
				// The before-event fires ahead of the SITE insert; the matching after-event fires
				// only once the admin and domains exist.
				AppEventDispatcher.getInstance().fireBeforeEvent(
						site.getSitename(), true, dbConnection, request);
				returnVal = site.insertRow();
				if (!returnVal) {
					LoggingFW.log(LoggingFW.ERROR, c,
							"Unable to insert a new record in the SITE table.");
					c.displayInternalServerError();
					return true;
				}
			} else {
				// An existing name is accepted only when the session's "sessionsite" is that same
				// site, as when the same user returns to step "2". In that case admin and domain
				// creation are skipped.
				Object ownSite = request.getSession().getAttribute("sessionsite");
				if (!(ownSite instanceof ExSITE)
						|| !siteData.getSiteName().equals(((ExSITE) ownSite).getSitename())) {
					c.displayError("Site name taken",
							"The site name you specified is already taken. Please start the site creation process again with another name.");
					return true;
				}
				siteAlreadyExists = true;
			}

			// ---------------------------------
			// SITE RECORD IS IN PLACE
			// ---------------------------------

			Template templInfo = TemplateRegistry.getInstance()
					.findTemplate(siteData.getTemplateName());
			// Replaces the session's variable list with the template's; earlier answers are
			// restored from file when a questionnaire is displayed.
			siteData.setVariables(templInfo.getVariables());

			SiteProfileManager spm = SiteProfileManager.getInstance();
			spm.createSite(siteData.getSiteName(), siteData.getSiteCategory(), siteData.getTemplateName(), siteData.getVariables());

			ProfileFileSyncer sync = new ProfileFileSyncer();
			try {
				// A sync failure is logged and the wizard continues.
				sync.syncSiteFiles(site);
			} catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, c,
						"Unable to synchronize JSP files. " + e.getMessage());
			}

			if (!siteAlreadyExists) {
				// If this is a new site, create site administrator
				ExSITEADMIN siteAdmin = new ExSITEADMIN(c.dbConnection);
				siteAdmin.setAccesslevel(6);
				siteAdmin.setCreatedon(new Timestamp(System
						.currentTimeMillis()));
				// The administrator logs in with the email and password entered in step "1".
				siteAdmin.setLogin(siteData.getEmail());
				siteAdmin.setPassword(siteData.getPassword());
				siteAdmin.setSitename(site.getSitename());
				returnVal = siteAdmin.insert();

				if (!returnVal) {
					LoggingFW.log(LoggingFW.ERROR, c,
							"Unable to create a new web site. ");
					c.displayInternalServerError();
					return true;
				}
				// Also create a default domain - sitename.com
				ExDOMAINS domain = new ExDOMAINS(c.dbConnection);
				domain.setSitename(site.getSitename());
				domain.setHostname(site.getSitename() + ".com");
				domain.insertRow();

				// Also create a default domain - www.sitename.com
				domain.setSitename(site.getSitename());
				domain.setHostname("www." + site.getSitename() + ".com");
				domain.insertRow();

				
				AppEventDispatcher.getInstance().fireAfterEvent(site.getSitename(), true, dbConnection, request);
			}
			
			// Stored so a repeated step "2" passes the ownership check above.
			request.getSession().setAttribute("sessionsite", site);

			// Starts at stage 0; false means the template has no Text, Anchor or Image variables,
			// which is logged with a stack trace.
			if (this.displayVariableQuestionaire(siteData, 0) == false) {
				LoggingFW
						.log(
								LoggingFW.ERROR,
								c,
								"Trying to add a new site, but it seems that the questionnaire method returned false. ",
								new Throwable());
				c.displayInternalServerError();
			}
		} else if (st.equals("3")) {
			handleQuestionaire();
		} else if (st.equals("np")) {
			// "np" redisplays the template list without revalidating the details.
			request.setAttribute("stepStr", "Step 2 of 5");
			displayTemplates(null);
		}

		return true;
	}

	/**
	 * <p>This method is called when user saves info from the QuestionaireForm.
	 * This method saves the information, and either displays the next
	 * questionnaire or completes the site creation and displays the last step.
	 */
	protected void handleQuestionaire() {
		AddNewSite c = this;
		NewSiteData siteData = (NewSiteData) request.getSession().getAttribute(
				"newSiteDataHolder");

		// Returns the request's "qt" value, naming the questionnaire just submitted.
		String nextQuestionnaireToDisplay = saveModifiedVariables(siteData);
		boolean stillSomeQuestionLeft = false;

		// Determine the next questionnaire to display.
		if (nextQuestionnaireToDisplay.equals("Text")) {
			// After Text, resume at stage 1; after Anchor, stage 2. After Image or any other value
			// nothing is displayed, so setup finishes.
			stillSomeQuestionLeft = displayVariableQuestionaire(siteData, 1);
		} else if (nextQuestionnaireToDisplay.equals("Anchor")) {
			stillSomeQuestionLeft = displayVariableQuestionaire(siteData, 2);
		}

		// The template test site only sees the final page: no activation, pages, categories or
		// mail.
		if (!stillSomeQuestionLeft
				&& siteData.getSiteName().equals("templateTestSite")) {
			displayLastStep();
			return;
		}

		// No questionnaire left: activate the site and finish the setup.
		if (!stillSomeQuestionLeft) {
			request.setAttribute("webUrl", siteData.getPublicUrl(request));
			request.setAttribute("adminUrl", siteData.getAdminUrl(request));
			request.setAttribute("loginEmail", siteData.getEmail());

			ExSITE site = new ExSITE(dbConnection);
			try {
				// Status "A" marks the site finished, so a later wizard run with this name is
				// refused rather than deleting it. SQL errors are logged and the final page is
				// still shown.
				if (site.loadBySiteName(siteData.getSiteName())) {
					site.setStatus("A");
					site.updateRow();
				}
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, c, e.getMessage(), e);
			}

			// The final page is dispatched before the remaining work, so failures after this point
			// are only logged.
			displayLastStep();
			c = this;
			NewSiteData siteData2 = (NewSiteData) request.getSession()
					.getAttribute("newSiteDataHolder");

			if (siteData2 == null) {
				return;
			}
			if (!siteData2.getSiteName().equals("templateTestSite")) {

				List<ItemRecord> variables = siteData2.getVariables();
				// Add the pages for anchors, except for the ones that have
				// special meanings to sradef.
				String root = SiteProfileManager.getInstance()
						.getDefaultBody(siteData2.getSiteName());
				for (int i = 0; i < variables.size(); i++) {
					ItemRecord var = variables.get(i);
					if (var.getType().equals("Anchor")) {
						String name = var.getLink();
						// Blank links are logged and skipped.
						if (name == null || name.trim().length() == 0) {
							LoggingFW
									.log(
											LoggingFW.ERROR,
											c,
											"Page ID for variable: "
													+ var.toString()
													+ " is null");
							continue;
						}
						if (!name.startsWith("http://")
								&& !name.toLowerCase().startsWith("contact")
								&& !name.toLowerCase().startsWith("knowledgebase")
								&& !name.toLowerCase().startsWith("forums")
								&& !name.toLowerCase().startsWith("forum")
								&& !name.toLowerCase().startsWith("photo")
								&& !name.toLowerCase().startsWith("photos")								
								&& !name.toLowerCase().startsWith("photoalbum")
								&& !name.toLowerCase().startsWith("faq")
								&& !name.toLowerCase().startsWith("faqs")
								&& !name.toLowerCase().startsWith("event")
								&& !name.toLowerCase().startsWith("events")
								&& !name.toLowerCase().startsWith("menu")
								&& !name.toLowerCase().startsWith("ordernow")
								&& !name.toLowerCase().startsWith("sitemap")) {
							PageManager.saveNewPage(c.dbConnection, siteData2
									.getSiteName(), "Welcome to "
									+ siteData2.getSiteName() + " - "
									+ var.getName(), "", "", root, "-1", name,
									0);
						}
					}
				}
				// Create 'FAQ', 'News' and 'KnowledgeBase' categories for this site.
				String sitename = siteData2.getSiteName();
				// Three categories are created, each with parent id -1.
				c.createDefaultCategory(sitename, "FAQ");
				c.createDefaultCategory(sitename, "News");
				c.createDefaultCategory(sitename, "KnowledgeBase");

				CustomAppRegistry.getInstance().shutdownApplications(
						siteData2.getSiteName());

				// Send welcome message
				NewSiteData welcomeData = siteData2;
				c = this;
				String subject = "Welcome message for your new website - "
						+ welcomeData.getSiteName();
				try {
					// The config folder string is joined directly to "WelcomeMessage.htm" with no
					// separator added.
					StringBuilder b = new StringBuilder(
							String.valueOf(StaticConfig.getInstance().getConfigFolder()));
					b.append("WelcomeMessage.htm");

					String template = GenericUtils.readFileUtf8(new File (b
							.toString()));
					// substituteVariables fills placeholders named by these keys, using the "##"
					// marker.
					Hashtable<String, String> hshTemplate = new Hashtable<String, String>(11);
					hshTemplate.put("SiteName", welcomeData.getSiteName());
					hshTemplate.put("PublicURL", welcomeData
							.getPublicUrl(c.request));
					hshTemplate.put("AdminURL", welcomeData
							.getAdminUrl(c.request));
					hshTemplate.put("LoginEmail", welcomeData.getEmail());

					String htmlMsg = GenericUtils.substituteVariables(template,
							hshTemplate, "##");
					EmailValidator mail = getMailer();
					mail.setFromAddress("sales@sitebuilder.example");
					mail.setPersonalName("Site Builder - Sales");
					// IOException or VelroniaException from reading the template or sending is
					// logged only; the wizard page is already shown.
					mail.sendMail(welcomeData.getEmail(), "", "", subject,
							htmlMsg, true);
				} catch (IOException e) {
					LoggingFW.log(LoggingFW.ERROR, c, e.getMessage(), e);
				} catch (VelroniaException e) {
					LoggingFW.log(LoggingFW.ERROR, c, e.getMessage(), e);
				}

				c = this;
				try{
					NewCustomerHolder customer = (NewCustomerHolder )c.request.getSession().getAttribute(NEW_CUST_HOLDER_VARIABLE);
					NewSiteData sNew = (NewSiteData) c.request.getSession().getAttribute("newSiteDataHolder");
					
					// Without both the customer holder and the site data in the session, nothing
					// more is done.
					if ( customer == null || sNew == null ){
						return;
					}

					Properties props = new Properties();
				
					props.put("Sitename", sNew.getSiteName());
				}catch( Exception e ){
					LoggingFW.log(LoggingFW.ERROR, c, e.getMessage(), e);
				}				
			}
		}
	}

	/**
	 * Reads name=value pairs from the site's variables file; each non-empty value overwrites the
	 * label of the variable with that name. A missing file leaves the template defaults, and a
	 * read error is logged and ignored.
	 */
	protected void loadTemplateVariablesFromFile() {

		NewSiteData siteData = (NewSiteData) request.getSession().getAttribute(
				"newSiteDataHolder");

		List<ItemRecord> variables = siteData.getVariables();
		String sitename = siteData.getSiteName();

		File variablesFile = new File(getTemplateVariableFileName(sitename));
		if (!variablesFile.exists())
			return;

		Properties props = new Properties();

		try {
			FileReader input = new FileReader(variablesFile);
			props.load(input);

			input.close();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return;
		}

		for (int index = 0; index < variables.size(); index++) {
			String newValue = props.getProperty(variables.get(index).getName(),
					"");
			if (newValue != null && newValue.length() > 0)
				variables.get(index).setLabel(newValue);
		}
	}

	/**
	 * Applies the submitted answers, then rewrites the site's template files with the updated
	 * variables; returns the request's "qt" value.
	 */
	protected String saveModifiedVariables(NewSiteData siteData) {

		String qType = saveModifiedVariablesFromRequest(siteData);
		SiteProfileManager spm = SiteProfileManager.getInstance();
		Template templ = com.velronia.sradef.template.TemplateRegistry.getInstance().findTemplate(siteData.getTemplateName());
		spm.writeTemplateFiles(siteData.getSiteName(), siteData.getSiteCategory(), templ, siteData.getVariables(), false);

		return qType;
	}

	/**
	 * <p>This method searches the list of templates stored in the session object
	 * and replaces the default values with values retrieved from the request,
	 * then saves the variables to file.
	 */
	protected String saveModifiedVariablesFromRequest(NewSiteData pSiteData) {
		// Loop through the request, update the values in the variables list
		String qTypeToDisplay = request.getParameter("qt");

		// Any parameter whose name matches a variable sets that variable's label; other parameters
		// such as st and qt match nothing and are ignored.
		Enumeration formFields = request.getParameterNames();
		while (formFields.hasMoreElements()) {
			String fieldName = (String) formFields.nextElement();
			String value = request.getParameter(fieldName);
			ItemRecord templateFromSiteData = pSiteData
					.findVariable(fieldName);
			if (templateFromSiteData != null){
				templateFromSiteData.setLabel(value);
			}
		}
		
		// Persists the whole list so the next questionnaire can reload it from file.
		saveTemplateVariablesToFile();
		return qTypeToDisplay;
	}

	/**
	 * <p>Validates a site creation request.
	 * 
	 * 1. Site name must be just one word and not be any of the reserved
	 *    names web, rootdir or www.
	 * 2. Email id must be valid
	 * 3. password should be between 4 and 20 chars
	 * 
	 * A site with the same name that has not been configured yet is deleted.
	 * 
	 * @return True if validation goes through, false otherwise.
	 */
	private boolean validateSiteRequest() {
		// Messages accumulate as HTML list items, so the user sees several problems at once. The
		// reserved-name and taken checks run only while everything before them passed. Rejected
		// fields are blanked before being echoed back.
		ExSITE site = new ExSITE(dbConnection);
		boolean valid = true;
		StringBuffer b = new StringBuffer();
		String sitename = request.getParameter("sitename");
		String email = request.getParameter("emailadd");
		String password = request.getParameter("password");
		b.append("<ul>");
		if (!GenericUtils.isWordString(sitename)) {
			b
					.append("<li>Site name must be just one word. It cannot contain spaces, periods, comma or brackets.</li>");
			// Blanked so the toLowerCase call below has a string to work on.
			sitename = "";
			valid = false;
		}

		// Stored lower-cased, so "MySite" becomes "mysite".
		sitename = sitename.toLowerCase();
		if (valid
				&& (sitename.equalsIgnoreCase("rootdir")
						|| sitename.equalsIgnoreCase("www") || sitename
						.equalsIgnoreCase("web"))) {
			b
					.append("<li>This site name is reserved. Please use a different name for your site name.</li>");
			sitename = "";
			valid = false;
		}

		if (email == null || !EmailValidator.isValidEmail(email)) {
			b
					.append("<li>The email address you used does not appear to be a valid address. Email serves as a login ID and it is important you use a valid email address.</li>");
			email = "";
			valid = false;
		}

		// Lengths 4 to 20 inclusive pass: "abcd" is accepted, "abc" is rejected.
		if (password == null || password.length() < 4 || password.length() > 20) {
			b
					.append("<li>The password must be greater than 4 and less than 20 characters in length.</li>");
			password = "";
			valid = false;
		}

		try {
			// An existing "B" site is deleted so its name can be reused; any other status means
			// the name is taken.
			if (valid && site.loadBySiteName(sitename)) {
				if (site.getStatus().equals("B")) {
					site.deleteSite();
				} else {
					b
							.append("<li>The site name you specified is already taken. Please select another name.</li>");
					valid = false;
				}
			}
		} catch (SQLException e1) {
			LoggingFW.log(LoggingFW.ERROR, this, e1.getMessage(), e1);
			request.setAttribute("errorMsg",
					"Internal server error. Please contact support if this problem persists.");
			// On a database error only a generic message is set; the entered fields are not echoed
			// back.
			return false;
		}

		b.append("</ul>");
		if (!valid) {
			// Echoes the entered values back to the form; siteCategory falls back to "Other".
			request.setAttribute("sitename", sitename);
			request.setAttribute("email", email);
			request.setAttribute("password", password);
			request
					.setAttribute("siteCategory", (request
							.getParameter("siteCategory") == null) ? "Other"
							: request.getParameter("siteCategory"));
			request.setAttribute("errorMsg", b.toString());
		} else {
			// On success the session holder consumed by the later steps is created.
			NewSiteData siteData = new NewSiteData();
			siteData.setEmail(email);
			siteData.setPassword(password);
			siteData.setSiteName(sitename);
			siteData
					.setSiteCategory((request.getParameter("siteCategory") == null) ? "Other"
							: request.getParameter("siteCategory"));
			request.getSession().setAttribute(
					"newSiteDataHolder", siteData);
		}
		return valid;
	}

	/**
	 * Writes every variable as name=label, replacing the whole file, with a timestamp comment. An
	 * IOException is logged and ignored.
	 */
	protected void saveTemplateVariablesToFile() {
		NewSiteData siteData = (NewSiteData) request.getSession().getAttribute(
				"newSiteDataHolder");

		List<ItemRecord> variables = siteData.getVariables();
		String sitename = siteData.getSiteName();

		Properties props = new Properties();
		for (int index = 0; index < variables.size(); index++) {
			props.put(variables.get(index).getName(), variables.get(index)
					.getLabel());
		}

		String fname = getTemplateVariableFileName(sitename);
		try {
			FileWriter output = new FileWriter(fname);
			props.store(output, "Variables saved on "
					+ GenericUtils.formatDateTime(System.currentTimeMillis()));
			output.close();
		} catch (IOException e1) {
			LoggingFW.log(LoggingFW.ERROR, this, e1.getMessage(), e1);
		}
	}
}
