/*
 * Runs the admin page and background work that get a branded client built remotely and installed
 * on this server. A posted form (st=p1) stores the rebuild preference and validates the color. It
 * then turns the request parameters into CRLF-separated key=value text, saves that text to
 * CLIENT_DEFAULT_FILE and starts a ResubmitCcrTask thread with it. submitCustomClientRequest posts
 * the text to the build service and waits a minute and retries while the reply status is 1. On
 * status 2 it downloads and MD5-checks six installers, extracts the client JAR and sets
 * customClientAvailable. The saved properties file and that flag are the state shared by
 * showIntro, the resubmit methods and the "en" completion branch.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.IpAddressValidator;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailSender;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.Md5Util;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;
import app.xml.XmlReader;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.core.LicenseChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/** 
 * This handler handles custom branding requests.
 * 
 * Values of the "st" parameter:
 *
 * - *p1*   --> Branding request is submitted to the build server
 * - *en*   --> Enable link postback from the build server
 * - anything else --> Display brand info.
 *
 * This class also resubmits a request to build a custom client to the build server.
 */
public class CBrand extends SyncrifyHandler {

	/**
	 * Every path here is relative, so java.io.File resolves it against the process's working
	 * directory, and all share the customClient folder that submitCustomClientRequest creates.
	 */
	public static final String CUSTOM_CLIENT_WINDOWS 		= "customClient" + GenericUtils.FILE_SEPARATOR + "ClientWindows.zip";
	public static final String CUSTOM_CLIENT_WINDOWS64 		= "customClient" + GenericUtils.FILE_SEPARATOR + "ClientWindows64.zip";
	public static final String CUSTOM_CLIENT_WIN_SERV 		= "customClient" + GenericUtils.FILE_SEPARATOR + "ClientWinServ.zip";
	public static final String CUSTOM_CLIENT_WIN_SERV64 	= "customClient" + GenericUtils.FILE_SEPARATOR + "ClientWinServ64.zip";
	public static final String CUSTOM_CLIENT_MAC 			= "customClient" + GenericUtils.FILE_SEPARATOR + "ClientMac.zip";
	public static final String CUSTOM_CLIENT_LINUX 			= "customClient" + GenericUtils.FILE_SEPARATOR + "ClientLinux.zip";
	/**
	 * Filled by extracting SyncrifyClient.jar from the Linux zip after all six downloads verify;
	 * deleteUnbrandedJar removes it again when it lacks branding.
	 */
	public static final String CUSTOM_CLIENT_JAR 			= "customClient" + GenericUtils.FILE_SEPARATOR + "SyncrifyClient.jar";

	/***************************************************************************
	 * Deletes the custom client JAR and its MD5 file unless it is already branded.
	 * Returns true if the JAR was deleted.
	 */
	private boolean deleteUnbrandedJar() {
		// Both the JAR and the saved branding file must exist, so a server with no saved branding
		// never loses its JAR here.
		File f = new File(CUSTOM_CLIENT_JAR);
		if(f.exists() == false) {
			return false;
		}
		
		File ff = new File(CLIENT_DEFAULT_FILE);
		if(ff.exists() == false) {
			return false;
		}
				
		try {
			// A JAR counts as branded when it holds the resources/defaults.dat entry; only
			// unbranded JARs go on to be deleted.
			if(ZipArchiver.containsEntry(f, "resources/defaults.dat") == true) {
				LoggingFW.log(10000, this, "SyncrifyClient.jar is already branded");
				return false;
			} else {
				// The existence check is repeated just before deleting, so a JAR removed meanwhile
				// yields false rather than a misleading true.
				f = new File(CUSTOM_CLIENT_JAR);
				if(f.exists() == false) {
					return false;
				}				
				// The .md5 sidecar written next to the JAR in submitCustomClientRequest is removed
				// along with it, so a checksum is never left without its JAR.
				File ff1 = new File(f.getAbsolutePath() + ".md5");
				ff1.delete();

				f.delete();
				return true;
			}
		} catch (Throwable e) {
			// Any failure, including an unreadable archive, falls through to false, so the caller
			// treats the JAR as still present.
			LoggingFW.log(40000, this, "Unable to patch SyncrifyClient.jar - " + e.getMessage());
		}
		
		return false;
	}
	
	
	/* (non-Javadoc)
	 * @see com.velronia.syncrify.handler.SyncrifyHandler#dealWithIt()
	 */
	@Override
	protected void dealWithIt() {
		// The st value is compared ignoring case, so "P1" and "EN" also match; a missing value
		// falls to the last branch.
		String st = request.getParameter("st");
		
		// Set before branching so every page rendered below, including error and intro pages,
		// shows the same trail.
		request.setAttribute("breadcrumbs", "<a href='app'>Home</a> &raquo; <a href='app?operation=isp'>ISP Tools</a> &raquo; Client branding");
		
		if(st != null && st.equalsIgnoreCase("p1")) { // Branding form is submitted
			// Supplies the submit confirmation page with the address that later result emails go
			// to.
			request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail"));
			
			// Build custom client after server update?
			try {
				// Only the exact, case-sensitive value "true" turns the rebuild flag on; any other
				// value or an absent box stores "false".
				if(request.getParameter("rebuildClient") != null && request.getParameter("rebuildClient").equals("true")) {
					// A false return from setConfigValue is handled by creating the key, which
					// covers configs that never had it; enableCustomClient uses the same pattern.
					if(AppConfig.getInstance().setConfigValue("BuildCustomClientAfterServerUpdate", "true") == false) {
						AppConfig.getInstance().addConfigValue("BuildCustomClientAfterServerUpdate", "true", (short) 4);
					}
				} else {
					AppConfig.getInstance().setConfigValue("BuildCustomClientAfterServerUpdate", "false");
				}
				// Config errors are only logged, so the request continues and the branding still
				// gets submitted.
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			
			// On failure validateBackgroundColor has already rendered the intro page with the
			// error, so returning avoids a second dispatch; the rebuild flag above is already
			// saved by then.
			if(validateBackgroundColor() == false) {
				return;
			}
			
			String str = getFormData();
			
			// The configured "sn" value goes to the build service with the branding text.
			String id = AppConfig.getInstance().getStringValue("sn");			
			
			// The thread gets the text directly, so it does not depend on the file write that
			// follows, and the page returns without waiting for the remote build.
			ResubmitCcrTask r = new ResubmitCcrTask(this, str, id);
			new Thread(r).start();
			
			// The saved text is what showIntro displays and what resubmitCustomizationRequest
			// sends again later.
			GenericUtils.writeFile(new File(CLIENT_DEFAULT_FILE), str);
			dispatchToJsp("CBrandSubmit.jsp");
			
		} else if(st != null && st.equalsIgnoreCase("en")) { // Backend server is posting completion reques
			// Reached from the link in the manual-download email; it assumes the admin has already
			// placed the installer files by hand.
			try {
				enableCustomClient();
				// sendCompletionRequest swallows its own errors, so this catch mostly covers
				// enableCustomClient and page dispatch.
				sendCompletionRequest(request.getParameter("id"));
				request.setAttribute("clientDownloadLink", "app?operation=downloadClient");
				request.setAttribute("infoMessage", "<h3>Success</h3>Branded client downloads is now enabled. Download links have been updated successfully");
				showIntro();
			} catch (Throwable e) {
				LoggingFW.log(40000, this, "Unable to enable custom download. ID = " + request.getParameter("id") + ". Error: " + e);
				displayError("Error", "Unable to enable download custom download. Check logs for details.");
			}
			
		} else { // Backend server is neither submitting or posting completion request
			// Also covers an unknown st value, which just shows the current state.
			showIntro();
			
		}
	}

	/***************************************************************************
	 * Builds the branding properties from the submitted form.
	 */
	private String getFormData() {
		// Fields left empty or absent add nothing, so the client keeps its defaults for them.
		// Checkbox fields work the other way: an absent parameter means unchecked and writes the
		// restricting value. For example, titleCompany=Acme with language=de and no boxes ticked
		// gives appName=Acme, then the four false/hide lines, the DE/de pair and the final marker,
		// each ending in CRLF.
		StringBuffer sb = new StringBuffer();
		String crlf = "\r\n";
		if(request.getParameter("titleCompany") != null && request.getParameter("titleCompany").length() > 0) {
			sb.append("client.branding.appName=").append(request.getParameter("titleCompany")).append(crlf);
		}
		if(request.getParameter("titleImage") != null && request.getParameter("titleImage").length() > 0) {
			sb.append("client.branding.image=").append(request.getParameter("titleImage")).append(crlf);
		}
		if(request.getParameter("titleImageRA") != null && request.getParameter("titleImageRA").length() > 0) {
			sb.append("client.branding.image.rightAlign=").append(request.getParameter("titleImageRA")).append(crlf);
		}
		if(request.getParameter("titleImageBC") != null && request.getParameter("titleImageBC").length() > 0) {
			sb.append("client.branding.bkColor=").append(request.getParameter("titleImageBC")).append(crlf);
		}
		if(request.getParameter("serverUrl") != null && request.getParameter("serverUrl").length() > 0) {
			sb.append("server.url=").append(request.getParameter("serverUrl")).append(crlf);
		}
		// The read-only server URL line is written only when a company title is also given, even
		// if serverURLReadOnly is set.
		if(request.getParameter("titleCompany") != null && request.getParameter("titleCompany").length() > 0
				&& request.getParameter("serverURLReadOnly") != null && request.getParameter("serverURLReadOnly").length() > 0) {
			sb.append("server.url.readonly=").append(request.getParameter("serverURLReadOnly")).append(crlf);
		}
		if(request.getParameter("hideProfiles") != null && request.getParameter("hideProfiles").length() > 0) {
			sb.append("allow.profile.creation=").append(request.getParameter("hideProfiles")).append(crlf);
		}
		// Server-side deletion is switched off when its box is unticked, or whenever twoWaySync is
		// sent at all, even empty.
		if(request.getParameter("deleteFiles") == null || request.getParameter("twoWaySync") != null) {
			sb.append("delete.files.from.server=false").append(crlf);
		}
		if(request.getParameter("useCompression") == null) {
			sb.append("compress.data=false").append(crlf);
		}
		if(request.getParameter("emailReport") == null) {
			sb.append("send.email.report=false").append(crlf);
		}
		if(request.getParameter("allowEncryption") == null) {
			sb.append("hide.encryption.options=true").append(crlf);
		}
		// Unlike the other flags, this one needs the value "true" (any case); a present but
		// different value writes nothing.
		if(request.getParameter("hideAdvancedTab") != null && request.getParameter("hideAdvancedTab").equalsIgnoreCase("true")) {
			sb.append("hide.advanced.options=true").append(crlf);
		}
		if(request.getParameter("enableVersioning") != null && request.getParameter("enableVersioning").length() > 0) {
			sb.append("enable.versioning=").append(request.getParameter("enableVersioning")).append(crlf);
		}
		if(request.getParameter("twoWaySync") != null && request.getParameter("twoWaySync").length() > 0) {
			sb.append("enable.twoway.sync=").append(request.getParameter("twoWaySync")).append(crlf);
		}
		if(request.getParameter("backupLockedFiles") != null && request.getParameter("backupLockedFiles").length() > 0) {
			sb.append("enable.vss=").append(request.getParameter("backupLockedFiles")).append(crlf);
		}
		if(request.getParameter("emailRecipient") != null && request.getParameter("emailRecipient").length() > 0) {
			sb.append("send.email.report.recipient=").append(request.getParameter("emailRecipient")).append(crlf);
		}
		if(request.getParameter("siteRootURL") != null && request.getParameter("siteRootURL").length() > 0) {
			sb.append("site.root.url=").append(request.getParameter("siteRootURL")).append(crlf);
		}
		if(request.getParameter("aboutURL") != null && request.getParameter("aboutURL").length() > 0) {
			sb.append("site.about.url=").append(request.getParameter("aboutURL")).append(crlf);
		}
		if(request.getParameter("helpURL") != null && request.getParameter("helpURL").length() > 0) {
			sb.append("site.help.url=").append(request.getParameter("helpURL")).append(crlf);
		}
		if(request.getParameter("direction") != null && request.getParameter("direction").length() > 0) {
			sb.append("backup.direction=").append(request.getParameter("direction")).append(crlf);
		}
		if(request.getParameter("installationFolder") != null && request.getParameter("installationFolder").length() > 0) {
			sb.append("installation.folder.name=").append(request.getParameter("installationFolder")).append(crlf);
		}
		if(request.getParameter("programGroup") != null && request.getParameter("programGroup").length() > 0) {
			sb.append("installation.pg.name=").append(request.getParameter("programGroup")).append(crlf);
		}
		if(request.getParameter("installerType") != null && request.getParameter("installerType").length() > 0) {
			sb.append("installer.type=").append(request.getParameter("installerType")).append(crlf);
		}
		// Each supported code adds a matching country and language pair, with Portuguese mapped to
		// BR. An unrecognised code adds neither line.
		if(request.getParameter("language") != null && request.getParameter("language").length() > 0) {
			String lang = request.getParameter("language");
			if(lang.equals("de")) {
				sb.append("client.branding.country=DE").append(crlf);
				sb.append("client.branding.language=de").append(crlf);
			} else if(lang.equals("en")) {
				sb.append("client.branding.country=US").append(crlf);
				sb.append("client.branding.language=en").append(crlf);
			} else if(lang.equals("es")) {
				sb.append("client.branding.country=ES").append(crlf);
				sb.append("client.branding.language=es").append(crlf);
			} else if(lang.equals("fr")) {
				sb.append("client.branding.country=FR").append(crlf);
				sb.append("client.branding.language=fr").append(crlf);
			} else if(lang.equals("it")) {
				sb.append("client.branding.country=IT").append(crlf);
				sb.append("client.branding.language=it").append(crlf);
			} else if(lang.equals("nl")) {
				sb.append("client.branding.country=NL").append(crlf);
				sb.append("client.branding.language=nl").append(crlf);
			} else if(lang.equals("pt")) {
				sb.append("client.branding.country=BR").append(crlf);
				sb.append("client.branding.language=pt").append(crlf);
			} else if(lang.equals("da")) {
				sb.append("client.branding.country=DK").append(crlf);
				sb.append("client.branding.language=da").append(crlf);
			}
		}
		// Always appended last, so even an empty form produces a non-empty text.
		sb.append("customize.syncrify.client=true").append(crlf);
		return sb.toString();
	}

	
	/***************************************************************************
	 * Shows the current branding if a custom client is available; otherwise
	 * shows the branding form.
	 */
	private void showIntro() {
		// The stored branding is shown only when a custom client is flagged available; an
		// "overwrite" parameter forces the editable form instead.
		if(AppConfig.getInstance().getBooleanValue("customClientAvailable") == true && request.getParameter("overwrite") == null) {
			File f = new File(CLIENT_DEFAULT_FILE);
			if(f.exists()) {
				Properties prop = new Properties();
				try {
					// Every stored key becomes a request attribute of the same name for the JSP.
					prop.load(new FileReader(f));			
					Enumeration e = prop.keys();
					while(e.hasMoreElements()) {
						String key = e.nextElement().toString();
						request.setAttribute(key, prop.getProperty(key));
						if(key.equals("client.branding.language")) {
							String lang = prop.getProperty(key); // get language code
							// The code is turned into a name in the JVM's default locale, e.g.
							// "de" becomes "German" under an English default.
							Locale l = new Locale(lang);
							request.setAttribute("language", l.getDisplayLanguage());
						}
					}
				} catch (IOException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);					
				}
			}
			// Dispatched even when the file is missing or unreadable, in which case no branding
			// attributes are set.
			dispatchToJsp("CBrandShow.jsp");
		} else {
			// The form is pre-filled from the last saved branding; a missing or unreadable file
			// leaves cProp empty.
			File file = new File(CLIENT_DEFAULT_FILE);
			Properties p = new Properties();
			if(file.exists()) {
				try {
					p.load( new FileReader(file) );
				} catch (IOException e) {
					LoggingFW.log(40000, this, e.getMessage(), e );	
				}
			}
			if(new LicenseChecker().isTrial() == true) {
				request.setAttribute("trial", "true");
			}
			request.setAttribute("cProp", p);
			// The attribute holds a ready-made HTML checked fragment or an empty string, so the
			// JSP can insert it into the checkbox tag as is.
			request.setAttribute("rebuildClient", AppConfig.getInstance().getBooleanValue("BuildCustomClientAfterServerUpdate") == true ? " checked='checked' " : "");
			dispatchToJsp("CBrandIntro.jsp");
		}
	}

	/***************************************************************************
	 * Downloads an installer and checks its MD5 signature. Sets the given bit
	 * in the mask on success (or when there is nothing to download); otherwise
	 * records the failed download in the buffer.
	 */
	private int verifyDownload(String url, File file, int mask, StringBuffer buff, int bit) {
		// A null URL, or one not starting with "http" in any case, counts as nothing to download,
		// so its bit is set and it never blocks the all-six check.
		if(url == null || url.toLowerCase().startsWith("http") == false) {
			mask = mask | bit;
		} else {
			LoggingFW.log(20000, this, "Downloading " + url);
			// The file is saved first, then the service's .md5 text for the same URL is trimmed
			// and compared case-insensitively with the local checksum.
			if (GenericUtils.downloadToFile(file, url) == true) {
				try { 
					String remoteMD5 = GenericUtils.getUrlContent(url + ".md5").trim();
					if(remoteMD5.equalsIgnoreCase(Md5Util.getChecksum(file)) == true) {
						mask = mask | bit;
					} else {
						// A mismatch adds a "url save to path" line, which the manual-download
						// email lists.
						buff.append(url).append(" save to ").append(file.getAbsolutePath()).append("\r\n");
					}
				} catch (VelroniaException e) {
					// If the checksum can't be fetched, the bit stays clear but no line is added
					// to the buffer.
					LoggingFW.log(40000, this, "Unable to fetch " + url + ".md5");	
				}				
			} else {
				buff.append(url).append(" save to ").append(file.getAbsolutePath()).append("\r\n");
			}
		}		
		return mask;
	}
	
	
	
	/***************************************************************************
	 * Set customClientAvailable flag to TRUE....
	 */
	private void enableCustomClient() { //customClientAvailable
		// customClientAvailable is what makes showIntro display the stored branding instead of the
		// form.
		try {
			if( AppConfig.getInstance().setConfigValue("customClientAvailable", "true") == false) {
				AppConfig.getInstance().addConfigValue("customClientAvailable", "true", (short) 4);
			}
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e );
		}
	}
	
	/***************************************************************************
	 * Send request to the build server confirming successful download of the
	 * custom installer.
	 * 
	 * @param id
	 */
	private void sendCompletionRequest(String id) {
		// Posts only the build id to the same endpoint used for submitting builds, built from the
		// configured base URL or its built-in default.
		String URL = AppConfig.getInstance().getStringValue("velroniaUrl", "http://builder.example/WebApp/") + "SyncrifyClientInstaller.do";
		Map parameters = new HashMap();
		parameters.put("id", id);
		try {
			LoggingFW.log(20000, this, "Sending request for completion");
			String res = GenericUtils.postForm(URL, parameters);
			XmlReader d2 = new XmlReader(res);
			// An unparseable reply ends quietly. Status 4 is only logged, and every failure is
			// logged and swallowed, so callers carry on.
			if(d2.isValid() == false) {
				return;
			}
			if(d2.getValue("status").equals("4") == true) {
				LoggingFW.log(20000, this, "Custom install build completed successfully" );
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, "Unable to send completion request. " + t.getMessage());
		}	
	}
	

	
	
	
	/**
	 * Returns 1 when the saved branding was submitted and handled, -1 otherwise. The submission
	 * starts at attempt 1, so it gets the full retry allowance.
	 */
	final int resubmitCustomizationRequest() {
		File file = new File(CLIENT_DEFAULT_FILE);
		try {
			String str = GenericUtils.readFile(file);
			if(submitCustomClientRequest(str, AppConfig.getInstance().getStringValue("sn"), 1) == false) {
				return -1;
			} 
			try {
				// resubmitCCR is cleared only after a successful submission, so a failed run
				// leaves it set for a later resubmit.
				AppConfig.getInstance().setConfigValue("resubmitCCR", "false");
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage() );
			}
			return 1;
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, file.getAbsolutePath() + " not found. Cannot resubmit customization request." );
			return -1;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + file.getAbsolutePath() + ". Cannot resubmit customization request. Error: " + e.getMessage() );
			return -1;
		}
	}
	
	
	public void resubmitCustomizationRequestToVelroniaMT() {
		// The unbranded JAR is deleted before the edition check, so this step runs even on servers
		// that return right after.
		boolean extracted = deleteUnbrandedJar();
		if(AppConfig.getInstance().getBooleanValue("ispEdition") == false) {
			return;
		}		
		
		// Without the resubmit flag, the admin only gets an email reminder to rebuild, and only
		// when an unbranded JAR was actually deleted.
		if(AppConfig.getInstance().getBooleanValue("resubmitCCR") == false) {
			
			if( extracted == false) {
				return;
			}
			
			// Remind the admin to rebuild the branded client
			String subject = "Reminder: Build custom client in Syncrify.";
			StringBuilder sb = new StringBuilder();
			sb.append("AUTOMATED EMAIL - DO NOT REPLY\r\n");
			sb.append("------------------------------\r\n\r\n");
			sb.append("This automatic message is sent by Syncrify server running on ").append(IpAddressValidator.getHostName(false)).append("\r\n\r\n");			
			sb.append("This is a reminder to submit a request to build a custom client in Syncrify. Since the server has been updated to a new version, ");
			sb.append("you need to rebuild the branded client. Clients won't be able to update themselves until this custom client is rebuilt.\r\n\r\n");			
			sb.append("Steps to rebuild:\r\n\r\n");			
			sb.append("- Login to Syncrify server's interface as 'admin'\r\n");
			sb.append("- Click *ISP Configuration* under *Quick Links*\r\n");
			sb.append("- Click *Branding Syncrify Client*\r\n");
			sb.append("- Follow instructions on screen\r\n\r\n");
			sb.append("NOTE: To avoid rebuilding the client manually, check the box that reads 'Rebuild client' ");
			sb.append("when submitting the request for custom client.");
			String body = sb.toString();
			
			// An unset admin address gives an empty string rather than null to the mailer; send
			// failures are only logged.
			String adminEmail = AppConfig.getInstance().getStringValue("adminEmail", "");
			EmailSender es = this.getMailer("Administrator");			
			try {
				es.send(adminEmail, "", "", subject, body);
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, "Unable to send reminder email for custom client. Error: " + e.getMessage());
			}
			return;
		}
		
		// With resubmitCCR set, the rebuild is handed to a DelayedBrandRefresh thread so the
		// caller returns at once.
		DelayedBrandRefresh r = new DelayedBrandRefresh(this);
		new Thread(r).start();
	}
	
	/***************************************************************************
	 * Submits the branding data to the build server and downloads the built
	 * installers. Retries while the server reports that the build is pending.
	 * 
	 * @param data
	 * @return
	 */
	final boolean submitCustomClientRequest(String data, String sn, int attempt ) {
		// Attempts 1 to 20 each post once. Each status-1 reply sleeps a minute and recurses, so
		// twenty pending replies mean about twenty minutes of waiting before attempt 21 gives up
		// and emails the admin.
		if(attempt > 20) {
			LoggingFW.log(40000, this, "Giving up trying to create custom installer." );
			sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client", getAutoEmailHeader() + "Too many unsuccessful attemps were made trying to create a custom installer. Server is too busy. Retry creating an installer later on. If the problem persis, contact support." );
			return false;
		}
		
		String URL = AppConfig.getInstance().getStringValue("velroniaUrl", "http://builder.example/WebApp/") + "SyncrifyClientInstaller.do";
		Map parameters = new HashMap();
		parameters.put("sn", sn );
		parameters.put("data", data );
		// Sends this server's build number along with the branding text and serial.
		parameters.put("sb", VersionManager.getInstance().getBuildNumber() + ""); // Builder version
		try {
			LoggingFW.log(20000, this, "Sending request for custom client");
			String res = GenericUtils.postForm(URL, parameters);
			XmlReader d2 = new XmlReader(res);
			if(d2.isValid() == false) {
				LoggingFW.log(40000, this, "XML data is NOT valid. \r\n\r\n" + d2);
				sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client", getAutoEmailHeader() +  "The back-end server did not return expected data" );
				return false;
			} else {
				LoggingFW.log(10000, "CBrand", res);
				// Status 3 is a build error, 1 means still pending, 2 means the installers are
				// ready, and anything else returns false.
				int status = Integer.parseInt(d2.getValue("status"));
				if(status == 3) {
					LoggingFW.log(40000, this, "Server sent an error while creating custom client. " + d2.getValue("message"));
					sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client", getAutoEmailHeader() +  "Server returned an error: " + d2.getValue("message"));
					return false;
				} else if(status == 1){
					// An interrupt only cuts the wait short; the retry still happens.
					try { Thread.sleep(1 * 60 * 1000); } catch (InterruptedException e) { }; // Sleep for 1 minute
					return submitCustomClientRequest(data, sn, attempt + 1);
				} else if(status == 2){
					// The reply carries one download URL per installer plus a build id, which is
					// later echoed back by sendCompletionRequest or the manual "en" link.
					String windows = d2.getValue("windows");
					String windows64 = d2.getValue("windows64");
					String winServ = d2.getValue("winServ");
					String winServ64 = d2.getValue("winServ64");
					String mac = d2.getValue("mac");
					String linux = d2.getValue("linux");
					String id = d2.getValue("id");
					
					File fWindows = new File(CUSTOM_CLIENT_WINDOWS);
					File fWindows64 = new File(CUSTOM_CLIENT_WINDOWS64);
					File fWinServ = new File(CUSTOM_CLIENT_WIN_SERV);
					File fWinServ64 = new File(CUSTOM_CLIENT_WIN_SERV64);
					File fMac = new File(CUSTOM_CLIENT_MAC);
					File fLinux = new File(CUSTOM_CLIENT_LINUX);
					
					// All six targets share this parent folder, so creating it once covers every
					// download.
					fWindows.getParentFile().mkdirs(); // Ensure the parent exists
					
					// Download and verify signature
					StringBuffer sbFailure = new StringBuffer();
					// Each installer owns one bit (1, 2, 4, 8, 16, 32) and 0x3F = 63 means all six
					// passed. If only Mac fails, the mask is 63 - 16 = 47, which takes the
					// manual-download branch with the Mac line in the buffer.
					int mask = 0x0;
					mask = verifyDownload(windows, fWindows, mask, sbFailure, 1);
					mask = verifyDownload(windows64, fWindows64, mask, sbFailure, 2);
					mask = verifyDownload(winServ, fWinServ, mask, sbFailure, 4);
					mask = verifyDownload(winServ64, fWinServ64, mask, sbFailure, 8);
					mask = verifyDownload(mac, fMac, mask, sbFailure, 16);
					mask = verifyDownload(linux, fLinux, mask, sbFailure, 32);
					
					if(mask == 0x3F) {					
						LoggingFW.log(20000, this, "MD5 signaures match");
						try {
							String LinuxFile = fLinux.getAbsolutePath();
							
							// The old JAR is removed before extraction so that a stale copy can't
							// remain beside the new installers.
							File fCustomJar = new File(fLinux.getParentFile(), "SyncrifyClient.jar");
							if(fCustomJar.exists()) {
								fCustomJar.delete();
							}
							LoggingFW.log(10000, this, "Linux file name: " + LinuxFile);
							// Extraction targets the folder path plus "/" and filters on the JAR
							// name; anything but exactly one extracted entry is logged as a
							// failure and no checksum is written.
							int fileFound = ZipArchiver.extractEntries(LinuxFile, fLinux.getParentFile().getAbsolutePath() + "/", "SyncrifyClient.jar", null);
							if(fileFound != 1) {
								LoggingFW.log(40000, this, "Unable to extract SyncrifyClient.jar from zipped file. Total extracted file: " + fileFound );
							} else {
								String sMD5 = Md5Util.getChecksum(fCustomJar);
								// Writes the sidecar checksum that deleteUnbrandedJar removes
								// along with the JAR.
								GenericUtils.writeFile(new File(fCustomJar.getAbsolutePath() + ".md5"), sMD5.trim());
							}
							LoggingFW.log(20000, this, "Syncrify client successfully extracted to " + fCustomJar.getAbsolutePath() );
						} catch (VelroniaException e) {
							LoggingFW.log(40000, this, "Unable to extract SyncrifyClient.jar from zipped file. " + e.getMessage() );
						} catch (Throwable e) {
							LoggingFW.log(40000, this, "Unable to extract SyncrifyClient.jar or create MD5 signature. " + e.getMessage() );
						}
						// Runs whatever the extraction outcome, since extraction errors above are
						// only logged.
						enableCustomClient();
						// Without the classpath template a short fixed email goes out and the
						// method returns true early, skipping sendCompletionRequest.
						URL url = getClass().getResource("/resources/CustomClientReady.txt");
						if(url == null) {
							LoggingFW.log(40000, this, "Unable to locate CustomClientReady.txt file in resources" );
							sendEmailToAdmin("Custom client builder", "Client ready", getAutoEmailHeader() + "Custom client is now ready" );
							return true;
						}
						try {
							InputStream is = url.openStream();
							String str = GenericUtils.readStream(is);
							is.close();
							// The template's HOST_NAME and FILE_LOCATIONS tokens are filled using
							// the "##" marker. Windows paths are listed only if their files exist,
							// while Mac and Linux paths are always listed.
							Hashtable hash = new Hashtable();
							hash.put("HOST_NAME", IpAddressValidator.getHostName(false));
							String installerLocations = "";
							if(fWindows.exists()) {
								installerLocations += "Integrated installer for Windows 32bit - " + fWindows.getAbsolutePath() + "\r\n";
							}
							if(fWindows64.exists()) {
								installerLocations += "Integrated installer for Windows 64bit - " + fWindows64.getAbsolutePath() + "\r\n";
							}
							if(fWinServ.exists()) {
								installerLocations += "Installer for Windows 32bit - " + fWinServ.getAbsolutePath() + "\r\n";
							}
							if(fWinServ64.exists()) {
								installerLocations += "Installer for Windows 64bit - " + fWinServ64.getAbsolutePath() + "\r\n";
							}
							hash.put("FILE_LOCATIONS", installerLocations +
									"Installer for Mac - " + fMac.getAbsolutePath() + "\r\n" +
									"Installer for Linux - " + fLinux.getAbsolutePath() + "\r\n");
							str = GenericUtils.replaceTokens(str, hash, "##");
							sendEmailToAdmin("Custom client builder", "Client installer ready", getAutoEmailHeader() + str );
							LoggingFW.log(20000, this, "Client installer is ready. Email sent." );							
						} catch (IOException e) {
							LoggingFW.log(40000, this, "Unable to read CustomClientReady.txt file. " + e.getMessage() );
						}
						// Sent even when reading the template failed, because that failure is only
						// logged.
						sendCompletionRequest(id);
					} else {
						LoggingFW.log(20000, this, "One or more files were not downloaded successfully. " + sbFailure.toString());
						StringBuilder sbEmail = new StringBuilder();
						sbEmail.append("This is an automated message. Do NOT reply. \r\n\r\n");
						sbEmail.append("Although the installer files are built, they failed to download to your server. Follow the steps below to download them manually.\r\n\r\n");
						sbEmail.append("Step 1:\r\n-------\r\nDownload the following files and save them to their respective paths:\r\n");
						sbEmail.append(sbFailure.toString());
						sbEmail.append("\r\n\r\nStep 2:\r\n-------\r\nOnce downloading is complete, visit ");
						
						String protocol = "http";
						int port = (int) AppConfig.getInstance().getLongValue("httpPort", 0 );
						if(port <= 0)
							port = (int) AppConfig.getInstance().getLongValue("httpPort2", 0 );
						if(port <= 0) {
							port = (int) AppConfig.getInstance().getLongValue("httpPortSSL", 0 );
							protocol = "https";
						}
						
						// The link opens the "en" branch with this build's id, which enables the
						// client and reports completion.
						sbEmail.append(protocol + "://localhost:" + port).append("/app?operation=cbrand&st=en&id=").append(id);
						sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client", sbEmail.toString() );
					}
					// Status 2 returns true even after failed downloads, because the admin now has
					// the manual path by email.
					return true;
				} else {
					LoggingFW.log(40000, this, "Invalid status returned from server while building custom client. Status = " + status);
					return false;
				}
			}
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to submit request for custom client build. " + e.getMessage() );
			sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client", getAutoEmailHeader() + "An internal error occurred while communicating with Examplesoft's web server. Unable to submit a request to create a custom client installer. Message: " + e.getMessage());
		}		
		return false;		
	}

	/***************************************************************************
	 * Checks that the image background color is given as three RGB values
	 * between 0 and 255. Shows the intro screen with an error otherwise.
	 */
	private boolean validateBackgroundColor() {
		// An absent or empty color passes, so the client keeps its default background.
		String bgColor = request.getParameter("titleImageBC");
		if(bgColor != null && bgColor.length() > 0) {
			String errStr = "The background color for image must be in the following format<br><br><code>255,99,99</code><br><br>Each number should be an integer between 0 and 255 repsenting the value in RGB.";
			DelimitedString colors = new DelimitedString(bgColor, ",");
			// Exactly three comma-separated parts are required: "1,2" fails here, "255,99,99"
			// passes and "256,0,0" fails the range check below.
			if(colors.getTokenCount() != 3) {
				request.setAttribute("errorMsg", errStr );
				showIntro();
				return false;
				
			}
			try {
				int red = Integer.parseInt(colors.getToken(0));
				int green = Integer.parseInt(colors.getToken(1));
				int blue = Integer.parseInt(colors.getToken(2));
				
				if(red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
					request.setAttribute("errorMsg", errStr );
					showIntro();
					return false;				
				}
			} catch (Throwable e) {
				request.setAttribute("errorMsg", errStr );
				showIntro();
				return false;
			}			
		}
		return true;
	}

}
