package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.FileHelper;
import com.velronia.commons.util.FormatUtil;
import util.Tokenizer;
import com.velronia.commons.util.ZipHelper;
import com.velronia.commons.util.logging.LoggingFW;
import app.xml.XmlReader;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.EditionHelper;
import com.velronia.syncrify.dr.DRManager;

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
 * This handler manages the request for <code>operation=cbrand</code>. It provides administrator an
 * option to submit a request to build iSP-style branded client for Syncrify client app
 */
public class CBrand extends SyncrifyHandler {

	/**
	 * These are relative paths, resolved against the working directory of the server process.
	 */
	public static final String CUSTOM_CLIENT_WINDOWS = "customClient" + FormatUtil.FILE_SEPARATOR + "ClientWindows.zip";
	public static final String CUSTOM_CLIENT_WINDOWS64 = "customClient" + FormatUtil.FILE_SEPARATOR + "ClientWindows64.zip";
	public static final String CUSTOM_CLIENT_WIN_SERV = "customClient" + FormatUtil.FILE_SEPARATOR + "ClientWinServ.zip";
	public static final String CUSTOM_CLIENT_WIN_SERV64 = "customClient" + FormatUtil.FILE_SEPARATOR + "ClientWinServ64.zip";
	public static final String CUSTOM_CLIENT_SYNCRIBOX32 = "customClient" + FormatUtil.FILE_SEPARATOR + "SBox32.zip";
	public static final String CUSTOM_CLIENT_SYNCRIBOX64 = "customClient" + FormatUtil.FILE_SEPARATOR + "SBox64.zip";
	public static final String CUSTOM_CLIENT_SYNCRIBOX_MAC = "customClient" + FormatUtil.FILE_SEPARATOR + "SBoxMac.app.zip";
	public static final String CUSTOM_CLIENT_MAC = "customClient" + FormatUtil.FILE_SEPARATOR + "ClientMac.zip";
	public static final String CUSTOM_CLIENT_MAC_SERV = "customClient" + FormatUtil.FILE_SEPARATOR + "ClientMacServ.zip";
	public static final String CUSTOM_CLIENT_LINUX = "customClient" + FormatUtil.FILE_SEPARATOR + "ClientLinux.zip";
	public static final String CUSTOM_CLIENT_JAR = "customClient" + FormatUtil.FILE_SEPARATOR + "SyncrifyClient.jar";

	/**
	 * This is static, so the one-hour limit is shared by every handler instance and by both the
	 * form path and the resubmit path. It lives only in memory, so a restart clears it.
	 */
	public static long lastSubmittedOn = 0;

	/**
	 * If SyncrifyClient.JAR already exists and is already branded, does nothing. Otherwise, this
	 * file is removed since it will be rebuilt. If no branded jar is available, there is nothing
	 * to remove.
	 *
	 * @return true if the stale jar was removed, false otherwise.
	 */
	private boolean removeStaleClientJar() {

		// Check to see if SC jar file exists
		File f = new File(CUSTOM_CLIENT_JAR);
		if (!f.exists())
			return false;

		// Check to see if client_default.properties exists
		File f2 = new File(CLIENT_DEFAULT_FILE);
		// Without client_default.properties there is no branding data to rebuild from, so the jar
		// is kept.
		if (!f2.exists())
			return false;

		try {
			// A branded jar is recognised by the resources/defaults.dat entry inside it. Such a
			// jar is kept.
			if (ZipHelper.containsEntry(f, "resources/defaults.dat") == true) {
				// JAR is already branded, nothing to do here
				LoggingFW.log(10000, this, "SyncrifyClient.jar is already branded");
				return false;
			}

			// rebuild branded client
			f = new File(CUSTOM_CLIENT_JAR);
			if (!f.exists())
				return false;

			// The .md5 file written next to the jar after extraction is deleted together with the
			// jar, so a stale signature is never left without its jar.
			new File(f.getAbsolutePath() + ".md5").delete();
			f.delete();

			return true; // The jar is removed.

		} catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to patch SyncrifyClient.jar - " + e.getMessage());
		}

		return false;
	}


	@Override
	protected void dealWithIt() {
		// "p1" submits the branding form, "en" enables downloads after a manual download, and
		// anything else shows the form.
		String operation = request.getParameter("st");

		request.setAttribute("breadcrumbs", "<a href='app'>Home</a> &raquo; <a href='app?operation=isp'>ISP Tools</a> &raquo; Client branding");

		if (operation != null && operation.equalsIgnoreCase("p1")) {

			// A DR slave must not start builds. The same role check guards the automatic
			// resubmission.
			DRManager dr = DRManager.getInstance();
			// Role 1 is DR-Slave
			if (dr.getRole() == 1) {
				displayError("Restricted operation", "This operation is not permitted when DR role is set to DR-Slave");
				return;
			}

			request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail"));

			// Save whether the client should be rebuilt after a server update
			try {
				// An unchecked checkbox is not posted, so anything other than "true" stores false.
				if (request.getParameter("rebuildClient") != null && request.getParameter("rebuildClient").equals("true")) {
					// setConfigValue returns false when the key does not exist yet, and the key is
					// then created.
					if (!AppConfig.getInstance().setConfigValue("BuildCustomClientAfterServerUpdate", "true"))
						AppConfig.getInstance().addConfigValue("BuildCustomClientAfterServerUpdate", "true", (short) 4);
				} else
					AppConfig.getInstance().setConfigValue("BuildCustomClientAfterServerUpdate", "false");

				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}

			// form submitted, process form and submit it to host
			if (validateBrandingInput()) {
				// The timestamp is set before the background submit starts. A repeated form post
				// within the hour is then refused by validateBrandingInput.
				lastSubmittedOn = System.currentTimeMillis();
				String data = getPropStringToSubmit();
				String sn = AppConfig.getInstance().getStringValue("sn");
				SubmitBuildTask task = new SubmitBuildTask(this, data, sn);
				// The build can take up to the configured timeout, so it runs off the request
				// thread and the page returns at once.
				new Thread(task).start();

				// create client_default.properties with the submitted branding data
				FormatUtil.writeToFile(new File(CLIENT_DEFAULT_FILE), data);

				// Display "submit" page
				dispatchToJsp("CBrandSubmit.jsp");
			}

		} else if (operation != null && operation.equalsIgnoreCase("en")) {
			// This operation is executed as follows
			// http://localhost/app?operation=cbrand&st=en&id=<id>
			try {
				enableCustomDownloads();

				sendBuildCompletion(request.getParameter("id"));

				request.setAttribute("clientDownloadLink", "app?operation=downloadClient");
				request.setAttribute("infoMessage", "<h3>Success</h3>Branded client downloads is now enabled. Download links have been updated successfully");
				showBrandingPage();

			} catch (Throwable e) {
				String msg = "Unable to enable custom download. ID = " + request.getParameter("id") + ". Error: " + e;
				LoggingFW.log(40000, this, msg);
				displayError("Error", "Unable to enable download custom download. Check logs for details.");
			}

		} else {
			showBrandingPage();
		}
	}


	/**
	 * Builds the contents of client_default.properties from the submitted branding form
	 */
	private String getPropStringToSubmit() {
		StringBuffer sb = new StringBuffer();
		// CRLF line ends are read back correctly by Properties.load in showBrandingPage.
		String nl = "\r\n";

		if (request.getParameter("titleCompany") != null && request.getParameter("titleCompany").length() > 0)
			sb.append("client.branding.appName=").append(request.getParameter("titleCompany")).append(nl);
		if (request.getParameter("titleImage") != null && request.getParameter("titleImage").length() > 0)
			sb.append("client.branding.image=").append(request.getParameter("titleImage")).append(nl);
		if (request.getParameter("titleImageRA") != null && request.getParameter("titleImageRA").length() > 0)
			sb.append("client.branding.image.rightAlign=").append(request.getParameter("titleImageRA")).append(nl);
		if (request.getParameter("titleImageBC") != null && request.getParameter("titleImageBC").length() > 0)
			sb.append("client.branding.bkColor=").append(request.getParameter("titleImageBC")).append(nl);
		if (request.getParameter("serverUrl") != null && request.getParameter("serverUrl").length() > 0)
			sb.append("server.url=").append(request.getParameter("serverUrl")).append(nl);
		// The read-only flag is written only when a company title is also given.
		if (request.getParameter("titleCompany") != null && request.getParameter("titleCompany").length() > 0
				&& request.getParameter("serverURLReadOnly") != null && request.getParameter("serverURLReadOnly").length() > 0)
			sb.append("server.url.readonly=").append(request.getParameter("serverURLReadOnly")).append(nl);
		if (request.getParameter("hideProfiles") != null && request.getParameter("hideProfiles").length() > 0)
			sb.append("allow.profile.creation=").append(request.getParameter("hideProfiles")).append(nl);
		// Delete-from-server is forced off when its checkbox is absent, and also whenever two-way
		// sync is posted, even if deleteFiles is checked.
		if (request.getParameter("deleteFiles") == null || request.getParameter("twoWaySync") != null)
			sb.append("delete.files.from.server=false").append(nl);
		// Unchecked HTML checkboxes are not posted, so a missing parameter means the option was
		// turned off.
		if (request.getParameter("useCompression") == null)
			sb.append("compress.data=false").append(nl);
		if (request.getParameter("emailReport") == null)
			sb.append("send.email.report=false").append(nl);
		if (request.getParameter("allowEncryption") == null)
			sb.append("hide.encryption.options=true").append(nl);
		// When hideProfiles is non-empty, allow.profile.creation appears twice. Properties.load
		// keeps the last value, which is false.
		if (request.getParameter("hideProfiles") != null)
			sb.append("allow.profile.creation=false").append(nl);
		if (request.getParameter("hideAdvancedTab") != null && request.getParameter("hideAdvancedTab").equalsIgnoreCase("true"))
			sb.append("hide.advanced.options=true").append(nl);
		if (request.getParameter("disableStatusViewer") != null && request.getParameter("disableStatusViewer").equalsIgnoreCase("true"))
			sb.append("disable.status.viewer=true").append(nl);
		if (request.getParameter("enableVersioning") != null && request.getParameter("enableVersioning").length() > 0)
			sb.append("enable.versioning=").append(request.getParameter("enableVersioning")).append(nl);
		if (request.getParameter("twoWaySync") != null && request.getParameter("twoWaySync").length() > 0)
			sb.append("enable.twoway.sync=").append(request.getParameter("twoWaySync")).append(nl);
		if (request.getParameter("backupLockedFiles") != null && request.getParameter("backupLockedFiles").length() > 0)
			sb.append("enable.vss=").append(request.getParameter("backupLockedFiles")).append(nl);
		if (request.getParameter("emailRecipient") != null && request.getParameter("emailRecipient").length() > 0)
			sb.append("send.email.report.recipient=").append(request.getParameter("emailRecipient")).append(nl);
		if (request.getParameter("masterPwd") != null && request.getParameter("masterPwd").length() > 0)
			sb.append("client.branding.masterpwd=").append(request.getParameter("masterPwd")).append(nl);
		if (request.getParameter("siteRootURL") != null && request.getParameter("siteRootURL").length() > 0)
			sb.append("site.root.url=").append(request.getParameter("siteRootURL")).append(nl);
		if (request.getParameter("aboutURL") != null && request.getParameter("aboutURL").length() > 0)
			sb.append("site.about.url=").append(request.getParameter("aboutURL")).append(nl);
		if (request.getParameter("helpURL") != null && request.getParameter("helpURL").length() > 0)
			sb.append("site.help.url=").append(request.getParameter("helpURL")).append(nl);
		if (request.getParameter("direction") != null && request.getParameter("direction").length() > 0)
			sb.append("backup.direction=").append(request.getParameter("direction")).append(nl);
		if (request.getParameter("installationFolder") != null && request.getParameter("installationFolder").length() > 0)
			sb.append("installation.folder.name=").append(request.getParameter("installationFolder")).append(nl);
		if (request.getParameter("programGroup") != null && request.getParameter("programGroup").length() > 0)
			sb.append("installation.pg.name=").append(request.getParameter("programGroup")).append(nl);
		if (request.getParameter("installerType") != null && request.getParameter("installerType").length() > 0)
			sb.append("installer.type=").append(request.getParameter("installerType")).append(nl);

		EditionHelper eh = new EditionHelper();
		// The SyncriBox name is sent only when SyncriBox is enabled and a folder name is
		// configured. Otherwise the client keeps its own default.
		if (!eh.isSyncriBoxDisabled() && AppConfig.getInstance().isConfigured("SyncriBoxFolderName"))
			sb.append("syncribox.branding.appName=").append(AppConfig.getInstance().getStringValue("SyncriBoxFolderName", "SyncriBox")).append(nl);

		// Map the selected language to the client's country and language
		if (request.getParameter("language") != null && request.getParameter("language").length() > 0) {
			String lang = request.getParameter("language");
			if (lang.equals("de")) {
				sb.append("client.branding.country=DE").append(nl);
				sb.append("client.branding.language=de").append(nl);
			} else if (lang.equals("en")) {
				sb.append("client.branding.country=US").append(nl);
				sb.append("client.branding.language=en").append(nl);
			} else if (lang.equals("es")) {
				sb.append("client.branding.country=ES").append(nl);
				sb.append("client.branding.language=es").append(nl);
			} else if (lang.equals("fr")) {
				sb.append("client.branding.country=FR").append(nl);
				sb.append("client.branding.language=fr").append(nl);
			} else if (lang.equals("it")) {
				sb.append("client.branding.country=IT").append(nl);
				sb.append("client.branding.language=it").append(nl);
			} else if (lang.equals("nl")) {
				sb.append("client.branding.country=NL").append(nl);
				sb.append("client.branding.language=nl").append(nl);
			} else if (lang.equals("pt")) {
				sb.append("client.branding.country=BR").append(nl);
				sb.append("client.branding.language=pt").append(nl);
			} else if (lang.equals("da")) {
				sb.append("client.branding.country=DK").append(nl);
				sb.append("client.branding.language=da").append(nl);
			}
		}

		// This line is always written, so the data is never empty even when no field was filled
		// in.
		sb.append("customize.syncrify.client=true").append(nl);
		return sb.toString();
	}


	/**
	 * Presents a branding form to collect the input necessary to build Syncrify Client app
	 */
	private void showBrandingPage() {
		// With a branded client already available, the current settings are shown unless
		// "overwrite" is posted. In that case the intro form is shown for a new build.
		if (AppConfig.getInstance().getBooleanValue("customClientAvailable") && request.getParameter("overwrite") == null) {
			// Detect client_default.properties from past submission
			File f = new File(CLIENT_DEFAULT_FILE);

			Properties prop = new Properties();
			if (f.exists()) {
				try {
					prop.load(new FileReader(f));
					// Load this data in the request
					Enumeration<?> e = prop.keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement().toString();
						request.setAttribute(key, prop.getProperty(key));
						if (key.equals("client.branding.language")) {
							// Set additional parameter so the language field shows pretty inside JSP
							String code = prop.getProperty(key);
							// The stored code, for example "de", is shown by its name in the JVM's
							// default locale, for example "German" under an English locale.
							Locale l = new Locale(code);
							request.setAttribute("language", l.getDisplayLanguage());
						}
					}
				} catch (IOException e1) {
					LoggingFW.log(40000, this, e1.getMessage(), e1);
				}
			}

			dispatchToJsp("CBrandShow.jsp");
		}

		else {
			// Display intro page
			File f = new File(CLIENT_DEFAULT_FILE);

			Properties prop = new Properties();
			if (f.exists()) {
				try {
					prop.load(new FileReader(f));
				} catch (IOException e1) {
					LoggingFW.log(40000, this, e1.getMessage(), e1);
				}
			}
			EditionHelper eh = new EditionHelper();
			if (eh.isTrial()) {
				request.setAttribute("trial", "true");
			}
			request.setAttribute("cProp", prop);
			// This is markup inserted into the checkbox tag, or empty when unchecked.
			request.setAttribute("rebuildClient", AppConfig.getInstance().getBooleanValue("BuildCustomClientAfterServerUpdate") ? " checked='checked' " : "");
			dispatchToJsp("CBrandIntro.jsp");
		}

	}


	/**
	 * Downloads the file and match its MD5 signature with the MD5 signature generated from
	 * downloaded file.
	 *
	 * @param url         File to download. For example, https://files.example/file.txt. If it is
	 *                    not a HTTP file (e.g. /c/abc/a.txt) it will be ignored and sucesss will be
	 *                    assumed.
	 * @param target      Where to save file. Will create full path.
	 * @param resultSoFar The result of the previous downloads.
	 * @param fails       If the operation is not successful, append the result to this StringBuffer
	 * @param bitID       A number indicating success of operation. The operation is a success if
	 *                    first this file is downloaded, and then MD5 signature of downloaded file
	 *                    matches with MD5 signature file.
	 *
	 * @return the value of argument "resultSoFar" or'ed with bitID if this download succeeded.
	 */
	private int downloadAndVerify(String url, File target, int resultSoFar, StringBuffer fails, int bitID) {
		int bit = resultSoFar;

		// IF URL IS EMPTY OR NOT NOT STARTING WITH HTTP, ASSUME SUCCESS
		if (url == null || !url.toLowerCase().startsWith("http")) {
			bit = resultSoFar | bitID;
			return bit;
		}

		LoggingFW.log(20000, this, "Downloading " + url);
		boolean fileDownloaded = HttpDownloader.download(target, url);
		if (fileDownloaded == false)
			fails.append(url).append(" save to ").append(target.getAbsolutePath()).append("\r\n");
		else {
			// file was download, check MD5 signature
			try {
				// Download MD5 signature of downloaded file
				String md5signature = FormatUtil.fetchUrl(url + ".md5").trim();
				String md5downloaded = FileHelper.getMd5Signature(target);
				if (md5signature.equalsIgnoreCase(md5downloaded)) {
					bit = bit | bitID;
				} else
					fails.append(url).append(" save to ").append(target.getAbsolutePath()).append("\r\n");

			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, "Unable to fetch " + url + ".md5");
			}
		}
		return bit;
	}


	private void enableCustomDownloads() {
		// Mark the branded client as available
		try {
			if (!AppConfig.getInstance().setConfigValue("customClientAvailable", "true"))
				AppConfig.getInstance().addConfigValue("customClientAvailable", "true", (short) 4);

			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}


	/**
	 * Notifies the build server that the installer build is complete
	 *
	 * @param id: The id returned by the build server
	 */
	private void sendBuildCompletion(String id) {

		// This is the same endpoint used for submission. Only the build id is sent here.
		String address = AppConfig.getInstance().getStringValue("velroniaUrl", "http://builder.example/WebApp/") + "SyncrifyClientInstaller.do";

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);

		try {
			LoggingFW.log(20000, this, "Sending request for completion");
			String response = FormatUtil.postToUrl(address, params);
			XmlReader xml = new XmlReader(response);
			// Status "4" is only logged. A failed or unexpected reply is logged and does not stop
			// the DR step below.
			if (xml.isValid() && xml.getValue("status").equals("4"))
				LoggingFW.log(20000, this, "Custom install build completed successfully");

		} catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to send completion request. " + e.getMessage());
		}

		DRManager dr = DRManager.getInstance();
		// With DR enabled, the completion is also handled on a background thread by
		// BuildCompletionTask.
		if (dr.isEnabled()) {
			BuildCompletionTask task = new BuildCompletionTask(this);
			new Thread(task).start();
		}
	}


	/**
	 * Re-submits the request to create the custom client installer. This is done by retrieving the
	 * historical submission and calling submitCustomClientBuild() using the old data.
	 *
	 * @return if resubmission is successful, 1 is returned. -1 is returned for failure.
	 */
	final int resubmitCustomizationFile() {

		File f = new File(CLIENT_DEFAULT_FILE);

		try {
			String data = FormatUtil.readFile(f);
			String sn = AppConfig.getInstance().getStringValue("sn");
			// Attempt 1 starts the full retry budget of submitCustomClientBuild.
			boolean result = submitCustomClientBuild(data, sn, 1);
			if (result == false)
				return -1;

			// Set back to false
			try {
				// The flag is cleared only after a successful submission. After a failure it stays
				// true, and the next resubmission tries again.
				AppConfig.getInstance().setConfigValue("resubmitCCR", "false");
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}

			return 1;
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, f.getAbsolutePath() + " not found. Cannot resubmit customization request.");
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + f.getAbsolutePath() + ". Cannot resubmit customization request. Error: " + e.getMessage());
		}

		return -1;
	}


	/**
	 * Determines if the latest submission to build the client was more than an hour ago
	 *
	 * @return if more than an hour has passed (or there is no submission so far), a value of true is
	 * returned. Otherwise false.
	 */
	private static boolean canSubmitNewRequest() {
		// The window is 3,600,000 ms, which is one hour. lastSubmittedOn starts at 0, so the first
		// request after startup always passes. For example, a submission at T blocks further ones
		// until the clock passes T + 3,600,000.
		if (lastSubmittedOn < System.currentTimeMillis() - 3600000L)
			return true;
		else
			return false;
	}


	/**
	 * Re-submit (i.e. rebuild) the custom branded client. The submission happens through further
	 * background processing and calling this method does not guarantee that the integrated client
	 * will be built
	 */
	public void resubmitCustomizationRequestToVelroniaMT() {

		DRManager dr = DRManager.getInstance();
		// Role 1 is DR-Slave
		if (dr.getRole() == 1)
			return;

		// This runs before the edition and license checks, so a stale unbranded jar is removed on
		// every edition, even where no rebuild follows.
		boolean jarRemoved = removeStaleClientJar();

		// Rebuild happens only for the ISP edition with a license count of 50 or more
		if (AppConfig.getInstance().getBooleanValue("ispEdition")) {
			EditionHelper ea = new EditionHelper();
			// A rebuild is only attempted for the ISP edition with at least 50 licenses. Smaller
			// setups get neither a resubmission nor the reminder email.
			if (ea.getLicenseCount() >= 50) {
				if (AppConfig.getInstance().getBooleanValue("resubmitCCR")) {
					// The task is created before the one-hour check. When the check fails it is
					// simply dropped.
					final ResubmitTask task = new ResubmitTask(this);

					// Check if a request was submitted less than an hour ago
					if (canSubmitNewRequest() == false) {
						String message = "A request for branding was submitted less than an hour ago. Skipping another request. Last submission time: " + FormatUtil.formatDate(lastSubmittedOn);
						LoggingFW.log(20000, this, message);
						return;
					}

					// Submit a request
					lastSubmittedOn = System.currentTimeMillis();
					new Thread(task).start();
				}

				// if SyncrifyClient.jar is removed, send email so customer knows to rebuild the
				// build
				else if (jarRemoved) {

					String subject = "Reminder: Build custom client in Syncrify.";

					StringBuffer sb = new StringBuffer();
					sb.append("AUTOMATED EMAIL - DO NOT REPLY").append("\r\n")
					.append("------------------------------").append("\r\n\r\n")
					.append("This automatic message is sent by Syncrify server running on ").append(RegexUtil.getHostName(false)).append("\r\n\r\n")
					.append("This is a reminder to submit a request to build a custom client in Syncrify. Since the server has been updated to a new version, ")
					.append("you need to rebuild the branded client. Clients won't be able to update themselves until this custom client is rebuilt.").append("\r\n\r\n")
					.append("Steps to rebuild:").append("\r\n\r\n")
					.append("- Login to Syncrify server's interface as 'admin'").append("\r\n")
					.append("- Click *ISP Configuration* under *Quick Links*").append("\r\n")
					.append("- Click *Branding Syncrify Client*").append("\r\n")
					.append("- Follow instructions on screen").append("\r\n\r\n")
					.append("NOTE: To avoid rebuilding the client manually, check the box that reads 'Rebuild client' when submitting the request for custom client.");

					// The reminder is sent to the configured admin address, or to an empty one
					// when none is set.
					String to = AppConfig.getInstance().getStringValue("adminEmail", "");
					SmtpMailer m = getMailer("Administrator");
					try {
						m.sendEmail(to, "", "", subject, sb.toString());
					} catch (VelroniaException e) {
						LoggingFW.log(40000, this, "Unable to send reminder email for custom client. Error: " + e.getMessage());
					}
				}
			}
		}

	}


	/**
	 * Sends the branding data to the build server, waits for the installers to be built and then
	 * downloads and verifies them.
	 *
	 * @param propStringData : The contents of client default properties file
	 * @param sn             : Serial number
	 * @param attempt        : The number of attempt so far
	 *
	 * @return true if the installers were built, even if some of them could not be downloaded (the
	 * administrator is then emailed instructions to download them manually). false is returned if
	 * the build could not be requested or the server returned an error.
	 */
	final boolean submitCustomClientBuild(String propStringData, String sn, int attempt) {

		// The first call passes attempt 1, so the server is asked at most 20 times. Each "busy"
		// reply waits one minute before the next recursive call, which keeps the recursion depth
		// at 20 or less.
		if (attempt > 20) {
			// Giving up maaahn
			LoggingFW.log(40000, this, "Giving up trying to create custom installer.");
			sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client",
			                 getAutoEmailHeader() + "Too many unsuccessful attemps were made trying to create a custom installer. Server is too busy. " +
			                 "Retry creating an installer later on. If the problem persis, contact support.");
			return false;
		}

		String address = AppConfig.getInstance().getStringValue("velroniaUrl", "http://builder.example/WebApp/") + "SyncrifyClientInstaller.do";

		Map<String, String> params = new HashMap<String, String>();
		params.put("sn", sn);
		params.put("data", propStringData);
		params.put("sb", VersionManager.getInstance().getBuildNumber() + "");

		// Send data to the build server and wait for the result
		try {
			LoggingFW.log(20000, this, "Sending request for custom client");
			// Mask the master password so it does not end up in the log
			String loggedData = propStringData == null ? null : propStringData.replaceAll("(?m)^(client\\.branding\\.masterpwd=).*$", "$1********");
			LoggingFW.log(10000, "CBrand", "Data sent: \r\n" + loggedData);

			// Timeout in minutes, building the installers may take a long time
			int timeoutInMin = Integer.parseInt(System.getProperty("branding.timeout", "30")); // value in min
			String response = FormatUtil.postToUrlWithTimeout(address, params, timeoutInMin * 60000);

			XmlReader xmlData = new XmlReader(response);
			if (!xmlData.isValid()) {
				LoggingFW.log(40000, this, "XML data is NOT valid. \r\n\r\n" + xmlData);
				sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client",
				                 getAutoEmailHeader() + "The back-end server did not return expected data");
				return false;
			}
			LoggingFW.log(10000, "CBrand", response);

			// A missing or non-numeric status throws NumberFormatException. The outer catch
			// handles it like any other communication failure.
			int status = Integer.parseInt(xmlData.getValue("status"));

			// 3: error
			if (status == 3) {
				LoggingFW.log(40000, this, "Server sent an error while creating custom client. " + xmlData.getValue("message"));
				sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client",
				                 getAutoEmailHeader() + "Server returned an error: " + xmlData.getValue("message"));
				return false;
			}

			// 1: server busy
			else if (status == 1) {
				try {
					LoggingFW.log(20000, "CBrand", "Target web server is busy. Waiting for a minute before retrying...");
					Thread.sleep(60000L);
				} catch (InterruptedException e) {
				}
				return submitCustomClientBuild(propStringData, sn, attempt + 1);
			}

			// 2: installers are ready
			else if (status == 2) {

				// Get the download links from the generated XML file
				String fWindows = xmlData.getValue("windows");
				String fWindows64 = xmlData.getValue("windows64");
				String fWinServ = xmlData.getValue("winServ");
				String fWinServ64 = xmlData.getValue("winServ64");
				String fMac = xmlData.getValue("mac");
				String fMacServ = xmlData.getValue("macServ");
				String fLinux = xmlData.getValue("linux");
				String fSyncriBox32 = xmlData.getValue("syncriBoxWin32");
				String fSyncriBox64 = xmlData.getValue("syncriBoxWin64");
				String fSyncriBoxMac = xmlData.getValue("syncriBoxMac");
				String id = xmlData.getValue("id");

				// Download all installer files and verify their MD5 signature
				File fileWindows = new File(CUSTOM_CLIENT_WINDOWS);
				File fileWindows64 = new File(CUSTOM_CLIENT_WINDOWS64);
				File fileWinServ = new File(CUSTOM_CLIENT_WIN_SERV);
				File fileWinServ64 = new File(CUSTOM_CLIENT_WIN_SERV64);
				File fileMac = new File(CUSTOM_CLIENT_MAC);
				File fileMacServ = new File(CUSTOM_CLIENT_MAC_SERV);
				File fileLinux = new File(CUSTOM_CLIENT_LINUX);
				File fileSyncriBox32 = new File(CUSTOM_CLIENT_SYNCRIBOX32);
				File fileSyncriBox64 = new File(CUSTOM_CLIENT_SYNCRIBOX64);
				File fileSyncriBoxMac = new File(CUSTOM_CLIENT_SYNCRIBOX_MAC);

				// All installer files share the customClient folder, so creating it once covers
				// every download.
				fileWindows.getParentFile().mkdirs();

				//
				// The following code registers installer download attempts. Once all are
				// downloaded, it proceeds to extracting SyncrifyClient.jar (see below)
				int completionToken = 0;
				StringBuffer failures = new StringBuffer();
				completionToken = downloadAndVerify(fWindows, fileWindows, completionToken, failures, 0x01);
				completionToken = downloadAndVerify(fWindows64, fileWindows64, completionToken, failures, 0x02);
				completionToken = downloadAndVerify(fWinServ, fileWinServ, completionToken, failures, 0x04);
				completionToken = downloadAndVerify(fWinServ64, fileWinServ64, completionToken, failures, 0x08);
				completionToken = downloadAndVerify(fMac, fileMac, completionToken, failures, 0x10);
				completionToken = downloadAndVerify(fMacServ, fileMacServ, completionToken, failures, 0x40);
				completionToken = downloadAndVerify(fLinux, fileLinux, completionToken, failures, 0x20);
				completionToken = downloadAndVerify(fSyncriBox32, fileSyncriBox32, completionToken, failures, 0x80);
				completionToken = downloadAndVerify(fSyncriBox64, fileSyncriBox64, completionToken, failures, 0x100);
				completionToken = downloadAndVerify(fSyncriBoxMac, fileSyncriBoxMac, completionToken, failures, 0x200);

				String md5SyncriClientJar;

				// Each of the ten installers owns one bit, from 0x01 up to 0x200, so the token
				// equals 0x3FF (1023) only when every call set its bit. The bits are not assigned
				// in list order: Mac is 0x10, Linux 0x20 and Mac service 0x40. A new installer
				// needs the next free bit, 0x400, and this mask must widen to 0x7FF.
				if (completionToken == 0x3FF) {
					// All files are downloaded successfully

					//
					// Now extract SyncrifyClient.jar and create its corresponding MD5 signature
					//
					LoggingFW.log(20000, this, "MD5 signaures match");
					File fLinuxInstaller = fileLinux;
					try {
						File f = new File(fLinuxInstaller.getParentFile(), "SyncrifyClient.jar");
						if (f.exists())
							f.delete();

						// Extract client
						LoggingFW.log(10000, this, "Linux file name: " + fLinuxInstaller.getAbsolutePath());
						// Exactly one extracted SyncrifyClient.jar counts as success. The old jar
						// was deleted first, so a failed extraction leaves no jar behind.
						int count = ZipHelper.extractFiles(fLinuxInstaller.getAbsolutePath(), fLinuxInstaller.getParentFile().getAbsolutePath() + "/", "SyncrifyClient.jar", null);
						if (count != 1)
							LoggingFW.log(40000, this, "Unable to extract SyncrifyClient.jar from zipped file. Total extracted file: " + count);
						else {
							// Create MD5 signature of extracted client
							md5SyncriClientJar = FileHelper.getMd5Signature(f);
							// The signature goes to SyncrifyClient.jar.md5, the file
							// removeStaleClientJar deletes along with the jar.
							FormatUtil.writeToFile(new File(f.getAbsolutePath() + ".md5"), md5SyncriClientJar.trim());
						}
						LoggingFW.log(20000, this, "Syncrify client successfully extracted to " + f.getAbsolutePath());
					} catch (VelroniaException e1) {
						LoggingFW.log(40000, this, "Unable to extract SyncrifyClient.jar from zipped file. " + e1.getMessage());
					} catch (Throwable e1) {
						LoggingFW.log(40000, this, "Unable to extract SyncrifyClient.jar or create MD5 signature. " + e1.getMessage());
					}

					//
					// Enable downloads now, before sending email
					enableCustomDownloads();

					//
					// Send an email to admin with file locations
					URL url = this.getClass().getResource("/resources/CustomClientReady.txt");
					if (url != null) {
						InputStream in = null;
						try {
							in = url.openStream();
							String template = FormatUtil.readStream(in);
							in.close();
							Hashtable<String, String> params2 = new Hashtable<String, String>();
							String hn = RegexUtil.getHostName(false);
							params2.put("HOST_NAME", hn);

							String links = "";
							if (fileWindows.exists())
								links += "Integrated installer for Windows 32bit - " + fileWindows.getAbsolutePath() + "\r\n";
							if (fileWindows64.exists())
								links += "Integrated installer for Windows 64bit - " + fileWindows64.getAbsolutePath() + "\r\n";
							if (fileWinServ.exists())
								links += "Installer for Windows 32bit - " + fileWinServ.getAbsolutePath() + "\r\n";
							if (fileWinServ64.exists())
								links += "Installer for Windows 64bit - " + fileWinServ64.getAbsolutePath() + "\r\n";
							// Mac, Linux and SyncriBox are listed whether or not their files
							// exist. The Windows entries are listed only when present.
							links += "Installer for Mac - " + fileMac.getAbsolutePath() + "\r\n" + "Installer for Linux - " + fileLinux.getAbsolutePath() + "\r\n";
							links += "Installer for SyncriBox Win32 - " + fileSyncriBox32.getAbsolutePath() + "\r\n";
							links += "Installer for SyncriBox Win64 - " + fileSyncriBox64.getAbsolutePath() + "\r\n";
							links += "Installer for SyncriBox Mac - " + fileSyncriBoxMac.getAbsolutePath() + "\r\n";

							params2.put("FILE_LOCATIONS", links);
							template = FormatUtil.replaceTokens(template, params2, "##");
							sendEmailToAdmin("Custom client builder", "Client installer ready", getAutoEmailHeader() + template);
							LoggingFW.log(20000, this, "Client installer is ready. Email sent.");
						} catch (IOException ex) {
							LoggingFW.log(40000, this, "Unable to read CustomClientReady.txt file. " + ex.getMessage());
						}
					} else {
						LoggingFW.log(40000, this, "Unable to locate CustomClientReady.txt file in resources");
						sendEmailToAdmin("Custom client builder", "Client ready", getAutoEmailHeader() + "Custom client is now ready");
						return true;
					}

					//
					// Send success response to the build server
					sendBuildCompletion(id);
					return true;

				}
				// if one or more files were not downloaded or matched their MD5 signatures,
				// notify admin to download them manually
				else {
					LoggingFW.log(20000, this, "One or more files were not downloaded successfully. " + failures.toString());

					StringBuilder html = new StringBuilder();
					html.append("This is an automated message. Do NOT reply. ").append("\r\n\r\n");
					html.append("Although the installer files are built, they failed to download to your server. ");
					html.append("Follow the steps below to download them manually.").append("\r\n\r\n");

					html.append("Step 1:").append("\r\n");
					html.append("-------").append("\r\n");
					html.append("Download the following files and save them to their respective paths:").append("\r\n");
					html.append(failures.toString()).append("\r\n\r\n");

					html.append("Step 2:").append("\r\n");
					html.append("-------").append("\r\n");
					html.append("Once downloading is complete, visit ");
					// The link uses httpPort, then httpPort2, then switches to HTTPS on
					// httpPortSSL. If none is set, the port in the link is 0.
					String proto = "http";
					int port = AppConfig.getInstance().getIntValue("httpPort", 0);
					if (port <= 0)
						port = AppConfig.getInstance().getIntValue("httpPort2", 0);
					if (port <= 0) {
						proto = "https";
						port = AppConfig.getInstance().getIntValue("httpPortSSL", 0);
					}

					// This link runs the "en" step of dealWithIt, which enables downloads and
					// sends the completion notice once the files are in place by hand.
					String url = proto + "://localhost:" + port + "/app?operation=cbrand&st=en&id=" + id;
					html.append(url);

					sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client", html.toString());
					// True is returned because the installers were built. Only the download step
					// is left to the administrator.
					return true;

				}

			} // end if

			else {
				LoggingFW.log(40000, this, "Invalid status returned from server while building custom client. Status = " + status);
				return false;
			}

		} catch (Throwable e1) {
			LoggingFW.log(40000, this, "Unable to submit request for custom client build. " + e1.getMessage());

			// Also send an email to administrator
			sendEmailToAdmin("Custom client builder", "Error occurred while creating custom installer for Syncrify client",
			                 getAutoEmailHeader() + "An internal error occurred while communicating with Acmesoft's web server. Unable to submit a request to create a custom client installer. Message: " + e1.getMessage());
			return false;
		}

	}// end method


	private boolean validateBrandingInput() {

		// Background image must be in "XXX,XXX,XXX" where each XXX is an integer
		// between 0 and 255
		String background = request.getParameter("titleImageBC");
		// An empty colour is allowed and skips the RGB check. Otherwise it must be three
		// comma-separated integers from 0 to 255, such as "255,99,99".
		if (background != null && background.length() > 0) {
			String hint = "The background color for image must be in the following format<br><br><code>" + "255,99,99</code>" + "<br><br>Each number should be an integer between 0 and 255 repsenting the value in RGB.";

			Tokenizer token = new Tokenizer(background, ",");

			if (token.countTokens() != 3) {
				request.setAttribute("errorMsg", hint);
				showBrandingPage();
				return false;
			} else {
				try {
					int r = Integer.parseInt(token.getToken(0));
					int g = Integer.parseInt(token.getToken(1));
					int b = Integer.parseInt(token.getToken(2));

					// These must be numbers
					if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
						request.setAttribute("errorMsg", hint);
						showBrandingPage();
						return false;
					}
				} catch (Throwable t) {
					request.setAttribute("errorMsg", hint);
					showBrandingPage();
					return false;
				}
			}
		}

		// If a request was submitted less than an hour ago, do not submit another
		// request
		if (canSubmitNewRequest() == false) {
			String message = "A request for branding was submitted less than an hour ago. Skipping another request. Last submission time: " + FormatUtil.formatDate(lastSubmittedOn);
			LoggingFW.log(20000, this, message);
			request.setAttribute("errorMsg", "A request was submitted on " + FormatUtil.formatDate(lastSubmittedOn) +
			                         " to create a custom client. You must wait at least one hour before re-submitting another request.");
			showBrandingPage();
			return false;
		}

		return true;
	}

}
