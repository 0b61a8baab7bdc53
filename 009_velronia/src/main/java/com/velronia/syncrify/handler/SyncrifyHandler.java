/*
 * Gives every page handler a common entry point: handle() fills the request attributes each page
 * shares, then calls the subclass's dealWithIt and returns true. Those attributes cover the
 * branding links and page title, the footer markup, the selected tab and the password-change flag.
 * Admin users get fixed links, while other users get Brander values with defaults for any that are
 * blank. Two helpers load an email header template with the host name filled in and mail the
 * configured admin address, logging failures instead of throwing them.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.Brander;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public abstract class SyncrifyHandler extends AbstractPageHandler {

	public static final String CONFIG_CUSTOM_CLIENT_AVAILABLE = "customClientAvailable";
	
	/**
	 * The access level is read as a bit mask: 2 marks admin and 1 marks user, so level 3 has both.
	 */
	public static final int ADMIN_LEVEL = 2;

	/**
	 * The path is built once, when the class loads, from the config folder.
	 */
	public static final String CLIENT_DEFAULT_FILE = StaticConfig.getInstance().getConfigFolder() +
		GenericUtils.FILE_SEPARATOR + "ClientDefaults.dat";

	/**
	 * This runs at the end of handle(), so it can read or overwrite the shared attributes.
	 */
	protected abstract void dealWithIt();

	/**
	 * Returns the contents of the auto email header file with the host name filled in
	 */
	protected String getAutoEmailHeader(){

		// The leading slash resolves the path from the classpath root; a missing resource gives an
		// empty header.
		URL url = getClass().getResource("/resources/AutoEmailHeader.txt");

		if (url == null){
			return "";
		}
		InputStream is = null;
		try {
			is = url.openStream();
			String text = GenericUtils.readStreamToString(is);
			is.close();
			
			// The only variable is HOST_NAME, taken from RegexUtil and replaced using "##" as the
			// marker.
			Hashtable lookupTable = new Hashtable();
			lookupTable.put("HOST_NAME", RegexUtil.getHostName2(false));
			text = GenericUtils.substituteVariables(text, lookupTable, "##");

			// Two CRLFs separate the header from whatever body the caller appends.
			return text + "\r\n\r\n";

		} catch (IOException e) {
			// Any read failure falls back to an empty header, so the caller's email still goes out
			// without it.
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read AutoEmailHeader.txt file. " + e.getMessage());
			return "";
		}			
	}

	@Override
	public boolean handle() {

		/**
		 * If customClient is available, then put
		 * the download link in the request
		 */
		if (AppConfig.getInstance().getBooleanValue(CONFIG_CUSTOM_CLIENT_AVAILABLE)){
			request.setAttribute("clientDownloadLink", "app?operation=downloadClient");
		}

		if (AppConfig.getInstance().getBooleanValue("ispEdition")){
			request.setAttribute("ispOptions", "true");
		}

		// These values are used only in the non-admin branch; the admin branch calls getSearchUrl
		// again directly.
		String companyHome, supportUrl, aboutUrl, searchUrl, browserTitle;
		companyHome = Brander.getInstance().getCompanyHome();
		supportUrl = Brander.getInstance().getSupportUrl();
		aboutUrl = Brander.getInstance().getAboutUrl();
		searchUrl = Brander.getInstance().getSearchUrl();
		browserTitle = Brander.getInstance().getBrowserTitle();

		if (worker.getAccessLevel() > 0 &&
				(worker.getAccessLevel() & SyncrifyHandler.ADMIN_LEVEL) == SyncrifyHandler.ADMIN_LEVEL){

			// Admins always see these fixed links, whatever the branding says.
			request.setAttribute("companyHome", "http://www.vendor.example");
			request.setAttribute("supportUrl", "app?operation=support");
			request.setAttribute("aboutUrl", "app?operation=about");
			request.setAttribute("searchUrl", Brander.getInstance().getSearchUrl());
			request.setAttribute("pageTitle", StaticConfig.getInstance().getApplicationTitle()
						+ " - Version: " + VersionManager.getInstance().getFullVersion());
			
		}else{
			// Each null or blank branding value falls back to its own default.
			if (companyHome == null || companyHome.trim().length() == 0){
				companyHome = "http://www.vendor.example";
			}
			if (supportUrl == null || supportUrl.trim().length() == 0){
				supportUrl = "app?operation=support";
			}
			if (aboutUrl == null || aboutUrl.trim().length() == 0){
				aboutUrl = "app?operation=about";
			}
			if (searchUrl == null || searchUrl.trim().length() == 0){
				searchUrl = "http://search.vendor.example/FrontController";
			}
			
			String pageTitle;
			if (browserTitle == null || browserTitle.trim().length() == 0){
				pageTitle = StaticConfig.getInstance().getApplicationTitle() + " - Version: "
						+ VersionManager.getInstance().getFullVersion();
			}else{
				pageTitle = browserTitle + " - Version: "
						+ VersionManager.getInstance().getFullVersion();
			}
			
			// A support value that is a bare email address is turned into a mailto: link, so the
			// page can use it as an href.
			if (EmailValidator.isValidEmail(supportUrl)){
				supportUrl = "mailto:" + supportUrl;
			}

			request.setAttribute("companyHome", companyHome);
			request.setAttribute("supportUrl", supportUrl);
			request.setAttribute("aboutUrl", aboutUrl);
			request.setAttribute("searchUrl", searchUrl);
			request.setAttribute("pageTitle", pageTitle);
		}

		// Only the exact string "true" hides the footer, and the default is "false".
		if (AppConfig.getInstance().getStringValue("SuppressFooter", "false").equals("true")){ 
			request.setAttribute("ftr", "");
			request.setAttribute("dup", "");
		}else{
			request.setAttribute("ftr", "<p>Powered by <a href='http://www.product.example' >Syncrify</a></p>");
			request.setAttribute("dup", "<small><a>&copy; 2010-11 Example Corp. Portions of this" +
					"<br>software are licensed by Apache Software Foundation</a></small>");
		}
		

		// The admin bit is tested before the user bit, so a level with both selects Admin, and a
		// level of 0 or less sets no tab.
		if (worker.getAccessLevel() > 0){
			if ( (worker.getAccessLevel() & ADMIN_LEVEL) == ADMIN_LEVEL ){
				request.setAttribute("selectedTab", "Admin");
			}else if ( (worker.getAccessLevel() & 1) == 1){
				request.setAttribute("selectedTab", "User");
			}
		}
		
		// The config flag is inverted, so a missing or false value allows password changes.
		boolean disablePasswordModification = AppConfig.getInstance()
				.getBooleanValue("DontAllowUserToChangePassword");
		
		// If modifying password is not allowed, users should not be allowed
		// to change their passwords
		if (disablePasswordModification == false){
			request.setAttribute("allowPasswordModification", "true");
		}else{
			request.setAttribute("allowPasswordModification", "false");
		}

		dealWithIt();
		return true;
	}

	protected void sendEmailToAdmin(String operation, String subject, String body){
		
		// Send failures are logged together with the subject and never thrown, so the caller
		// carries on either way.
		EmailValidator mailer = getMailer(operation);
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		try {
			mailer.sendTextMail(adminEmail, "", "", subject, body);
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to send email to admin. " + e.getMessage() + ". Subject: " + subject);
		}
		
	}

}
