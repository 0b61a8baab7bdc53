package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.xml.StringXmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.ajaxfe.netutil.RegexUtil;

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

public class CBrand extends SyncrifyHandler {

	/**
	 * These are relative paths, so they resolve against the process working directory.
	 */
	public static final String CUSTOM_CLIENT_WINDOWS = "customClient" + GenericUtils.FILE_SEPARATOR + "ClientWindows.zip";
	public static final String CUSTOM_CLIENT_WINDOWS64 = "customClient" + GenericUtils.FILE_SEPARATOR + "ClientWindows64.zip";
	public static final String CUSTOM_CLIENT_WIN_SERV = "customClient" + GenericUtils.FILE_SEPARATOR + "ClientWinServ.zip";
	public static final String CUSTOM_CLIENT_WIN_SERV64 = "customClient" + GenericUtils.FILE_SEPARATOR + "ClientWinServ64.zip";
	public static final String CUSTOM_CLIENT_MAC = "customClient" + GenericUtils.FILE_SEPARATOR + "ClientMac.zip";
	public static final String CUSTOM_CLIENT_MAC_SERV = "customClient" + GenericUtils.FILE_SEPARATOR + "ClientMacServ.zip";
	public static final String CUSTOM_CLIENT_LINUX = "customClient" + GenericUtils.FILE_SEPARATOR + "ClientLinux.zip";
	public static final String CUSTOM_CLIENT_JAR = "customClient" + GenericUtils.FILE_SEPARATOR + "SyncrifyClient.jar";

	public static long lastSubmittedOn = 0;

	/**
	 * Removes the standard SyncrifyClient.jar and its MD5 file from the custom client folder,
	 * unless the jar already contains the branding defaults.
	 * @return true if the jar file was removed.
	 */
	private boolean patchClientJar () {

		File fClientJar		= new File ( CUSTOM_CLIENT_JAR );
		if ( !fClientJar.exists() ){
			return false;
		}

		// The default file is only written after a branding form is submitted. Without it there is
		// nothing to brand, so the stock jar is kept.
		File fDefault		= new File ( CLIENT_DEFAULT_FILE );
		if ( !fDefault.exists() ){
			return false;
		}

		try {

			// A jar holding resources/defaults.dat is treated as already branded and kept.
			// Otherwise the jar and its .md5 sibling are deleted so a branded one can replace
			// them.
			if ( ZipArchiver.containsEntry(fClientJar, "resources/defaults.dat") ) {
				LoggingFW.log ( LoggingFW.DEBUG, this, "SyncrifyClient.jar is already branded" );
				// Just leave it alone...
				return false;
			}

			File fJar = new File ( CUSTOM_CLIENT_JAR );
			if ( fJar.exists() ) {
				// Delete MD5...
				File fMd5 = new File (fJar.getAbsolutePath() + ".md5");
				fMd5.delete();

				fJar.delete();
				return true;
			} else{
				return false;
			}
		} catch (Throwable t){
			LoggingFW.log ( LoggingFW.ERROR, this, "Unable to patch SyncrifyClient.jar - " + t.getMessage() );
		}
		return false;
	}


	@Override
	/**
	 * Responsible for dealing with all requests. It starts the ball rolling...
	 */
	protected void dealWithIt() {

		// Which step of the branding workflow is requested
		String what = request.getParameter("st");

		request.setAttribute("breadcrumbs", "<a href='app'>Home</a> &raquo; <a href='app?operation=isp'>ISP Tools</a> &raquo; Client branding");

		if ( what != null && what.equalsIgnoreCase("p1")){
			/*
			 * Branding form submitted: validate it and submit the branding request
			 */

			// Make sure this server is not a DR slave
			if ( DrBackupManager.getInstance().getDrType() == 1 ) {
				displayError ( "Restricted operation", "This operation is not permitted when DR role is set to DR-Slave" );
				return; // Dead-end...
			}

			// Attach the admin email address to the request
			request.setAttribute( "adminEmail", AppConfig.getInstance().getStringValue("adminEmail"));

			// Update server property for future updates...
			try {
				if (request.getParameter("rebuildClient")!=null && request.getParameter("rebuildClient").equals("true")){
					// A false result from setConfigValue is followed by addConfigValue, so the key
					// is created on first use.
					if ( !AppConfig.getInstance().setConfigValue("BuildCustomClientAfterServerUpdate", "true") ){
						AppConfig.getInstance().addConfigValue("BuildCustomClientAfterServerUpdate", "true", ConfigHolder.CT_BOOLEAN);
					}
				} else{
					AppConfig.getInstance().setConfigValue("BuildCustomClientAfterServerUpdate", "false");
				}
				AppConfig.getInstance().saveConfig();
			}catch (InvalidInputException e){
				LoggingFW.log ( LoggingFW.ERROR, this, e.getMessage() );
			}


			if ( validateBrandingRequest() ) {
				// The timestamp is recorded before the build thread starts, so
				// validateBrandingRequest rejects a second form submission for the next hour.
				lastSubmittedOn = System.currentTimeMillis();
				String defaultDat = buildDefaultDotDat();
				CcrResubmitReset ccrResubmitReset = new CcrResubmitReset (this, defaultDat,
						AppConfig.getInstance().getStringValue("sn") );
				// The build runs on its own thread so this request can move on to the submit page
				// without waiting for the remote server.
				new Thread (ccrResubmitReset).start();

				// Save the branding data to the client default file
				GenericUtils.writeString( new File (CLIENT_DEFAULT_FILE), defaultDat );

				// Moving onto page 2, the final submission form.
				dispatchToJsp ("CBrandSubmit.jsp");
			}
		} else if ( what != null && what.equalsIgnoreCase("en")){
			/*
			 * Enable the branded client for downloads and let admin know that
			 * the client is now available.
			 */
			try{

				// Enable custom client...
				markCustomClientAvailable();

				// Send the completion request...
				sendCompletionRequest( request.getParameter("id") );

				request.setAttribute("clientDownloadLink", "app?operation=downloadClient" );

				request.setAttribute(
						"infoMessage",
						"<h3>Success</h3>Branded client downloads is now enabled. Download links have been updated successfully"
				);

				showBrandingForm();
			}catch (Throwable t){
				LoggingFW.log ( LoggingFW.ERROR, this, "Unable to enable custom download. ID = " + request.getParameter("id") +
						". Error: " + t );
				displayError ( "Error", "Unable to enable download custom download. Check logs for details.");
			}

		} else{
			/*
			 * The default behavior is to display the intro page.
			 */
			showBrandingForm();
		}
	}

	/**
	 * Display the branding form (intro page).
	 */
	private void showBrandingForm (){

		// if customClientAvailable=true then pull up existing default.dat and show only that
		if ( AppConfig.getInstance().getBooleanValue("customClientAvailable") && request.getParameter("overwrite") == null ){
			// Reading from exising default.dat...
			File fDefault	= new File ( CLIENT_DEFAULT_FILE );
			if ( fDefault.exists() ){
				Properties cProp = new Properties ();
				try{
					cProp.load( new FileReader (fDefault) );
					Enumeration e = cProp.keys();
					while(e.hasMoreElements()){
						String key = e.nextElement().toString();
						request.setAttribute(key, cProp.getProperty(key) );

						if ( key.equals("client.branding.language") ){
							String ln	= cProp.getProperty(key);
							Locale l	= new Locale(ln);
							request.setAttribute("language", l.getDisplayLanguage() );
						}
					}
				} catch (IOException e) {
					LoggingFW.log ( LoggingFW.ERROR, this, e.getMessage(), e );
				}
			}

			dispatchToJsp ("CBrandShow.jsp");
		} else {
			// Pull existing info from client default.dat
			File fDefault = new File ( CLIENT_DEFAULT_FILE );
			Properties cProp = new Properties ();

			if ( fDefault.exists() ){
				// File exists. Fill values...
				try {
					cProp.load(new FileReader (fDefault));
				} catch (IOException e) {
					LoggingFW.log ( LoggingFW.ERROR, this, e.getMessage(), e );
				}
			}

			// if a trial then say so...
			if ( new LicenseChecker().isTrialActive() ){
				request.setAttribute("trial", "true");
			}

			// cProp is empty when the file is missing or cannot be read, so the form shows blank
			// fields.
			request.setAttribute("cProp", cProp );

			// Check to see if client is to be built automatically
			request.setAttribute("rebuildClient", AppConfig.getInstance().getBooleanValue("BuildCustomClientAfterServerUpdate") ? " checked='checked' " : "" );

			dispatchToJsp ("CBrandIntro.jsp");
		}
	}

	/**
	 * Download a single file from the Internet
	 * @param fileName location of a file on the Internet
	 * @param destination local file the download is saved to
	 * @param md5Val bit mask of the files verified so far
	 * @param err collects the files that failed to download
	 * @param mask bit to set once this file is verified
	 * @return the updated bit mask
	 */
	private int downloadClientFile ( String fileName, File destination, int md5Val, StringBuffer err, int mask ) {

		// Check for local file
		if ( fileName != null && fileName.toLowerCase().startsWith("http")){

			LoggingFW.log ( LoggingFW.INFO, this, "Downloading " + fileName );
			/*
			 * Let's download the custom client Zip and generate a hash value to compare with target's generated
			 */
			try {
				if ( HttpDownloader.downloadFile ( destination, fileName) ){

					// Make sure it saved correctly...
					String remoteMd5 = GenericUtils.fetchUrlContent( fileName + ".md5");
					// The expected hash is read from the same URL with ".md5" appended, then
					// trimmed and compared without regard to case. A VelroniaException while
					// fetching it is only logged. The bit stays clear and nothing is added to err,
					// so that file is missing from the admin's list.
					if ( remoteMd5.trim().equalsIgnoreCase(FileCipher.md5Hash(destination))){
						md5Val = md5Val | mask;
					} else{
						err.append ( fileName + " save to " + destination.getAbsolutePath() ).append ("\r\n" );
					}
				} else{
					err.append ( fileName + " save to " + destination.getAbsolutePath() ).append ("\r\n" );
				}
			} catch (VelroniaException e) {
				LoggingFW.log ( LoggingFW.ERROR, this, "Unable to fetch " + fileName + ".md5");
			}
		} else{
			// A name that is null or does not start with "http" is counted as verified without
			// downloading anything. Such a platform still sets its bit and can reach 127 even
			// though its file may not exist locally.
			md5Val = md5Val | mask;
		}
		return md5Val;
	}

	/**
	 * Save a value in config indicating that branded client is now available for downloading.
	 */
	private void markCustomClientAvailable (){
		try {
			if ( !AppConfig.getInstance().setConfigValue("customClientAvailable", "true") ){
				AppConfig.getInstance().addConfigValue( "customClientAvailable", "true", ConfigHolder.CT_BOOLEAN );
			}

			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log ( LoggingFW.ERROR, this, e.getMessage(), e );
		}
	}

	/**
	 * Sends the completion request for a custom client build.
	 * @param id This id is returned when Syncrify server submits a build request
	 */
	private void sendCompletionRequest (String id){
		// Prepare feeler URL
		String url	= AppConfig.getInstance().getStringValue("velroniaUrl", "http://builder.example/BuilderWebApp/" ) + "SyncrifyClientInstaller.do";
		HashMap data = new HashMap ();
		data.put("id", id );

		try {
			LoggingFW.log( LoggingFW.INFO,	this,	"Sending request for completion");
			String responseXml	=	GenericUtils.httpPost ( url, data );

			StringXmlConfig xml = new StringXmlConfig ( responseXml );
			// Only status "4" is logged as success. Any other status is ignored without a message,
			// and a post failure is only logged.
			if ( xml.hasDocument() && xml.getNodeValueByName("status").equals("4") ){
				// Great success...
				LoggingFW.log (LoggingFW.INFO, this, "Custom install build completed successfully");
			}

		} catch (Throwable t){
			LoggingFW.log ( LoggingFW.ERROR, this, "Unable to send completion request. " + t.getMessage() );
		}

		// If this is the DR primary server, run the startup task on a new thread
		if ( DrBackupManager.getInstance().isPrimaryServer() ){
			BrandStartupTask bst = new BrandStartupTask (this);
			new Thread(bst).start();
		}

	}

	/**
	 * Resubmits information to server from scratch. This method just calls buildCustomClient.
	 * @return 1 if all was successful, -1 otherwise.
	 */
	final int resubmitCustomizationRequest (){

		File fDefault = new File (CLIENT_DEFAULT_FILE);
		try{

			// Submission gives up after 20 attempts
			if ( buildCustomClient( GenericUtils.readFileUtf8(fDefault), AppConfig.getInstance().getStringValue("sn"), 1) ){
				try{
					// Set this to false in order to avoid going through the submissions again
					AppConfig.getInstance().setConfigValue("resubmitCCR", "false");
					AppConfig.getInstance().saveConfig();
				}catch (InvalidInputException iie ) {
					LoggingFW.log ( LoggingFW.ERROR, this, iie.getMessage() );
				}

				return 1;
			}

		} catch (FileNotFoundException fnfe ) {
			LoggingFW.log ( LoggingFW.ERROR, this, fDefault.getAbsolutePath() + " not found. Cannot resubmit customization request.");

			return -1;
		} catch (IOException ioe) {
			LoggingFW.log ( LoggingFW.ERROR, this, "Unable to read " + fDefault.getAbsolutePath() +
					". Cannot resubmit customization request. Error: " + ioe.getMessage()	);
			return -1;
		}

		// The submission failed. Don't reset the resubmitCCR value. Just get out
		return -1;
	}

	private static boolean isLastSubmissionExpired () {
		// One hour
		return lastSubmittedOn < System.currentTimeMillis () - 3600000L;
	}

	/**
	 * Checks if a resubmission of customization request should be performed. If the resubmitCCR parameter
	 * is true and if it's been an hour since the last submission, then we'll resubmit the data.
	 * <br><br>
	 * A static long holds the time the previous request was submitted, so that duplicate requests
	 * are not made. If resubmitCCR is false and the standard jar was removed, the admin gets a reminder email.
	 */
	public void resubmitCustomizationRequestToVelroniaMT (){

		// A DR slave returns before patchClientJar, so its jar is never touched.
		if ( DrBackupManager.getInstance().getDrType() == 1 ){
			// Don't do any server side
			return;
		}

		// First thing first, we need to patch SyncrifyClient.jar
		boolean patchCreated = patchClientJar ();

		// Do nothing if this is not an ISP edition
		if ( !AppConfig.getInstance().getBooleanValue("ispEdition")){
			return;
		}

		if ( !AppConfig.getInstance().getBooleanValue("resubmitCCR")){

			// The reminder goes out only when this call removed the jar. Later calls find no jar
			// and send nothing.
			if ( patchCreated ) {
				// The jar was removed and resubmitCCR is off. Tell admin to run custom client builder again...
				String subject = "Reminder: Build custom client in Syncrify.";
				String body =
						"AUTOMATED EMAIL - DO NOT REPLY" + "\r\n" +
						"------------------------------" + "\r\n" +
						"\r\nThis automatic message is sent by Syncrify server running on " + RegexUtil.getHostName2(false) + "\r\n" +
						"\r\nThis is a reminder to submit a request to build a custom client in Syncrify. Since the server " +
						"has been updated to a new version, you need to rebuild the branded client. Clients won't be able to " +
						"update themselves until this custom client is rebuilt.\r\n" +
						"\r\nSteps to rebuild:\r\n" +
						"\r\n" +
						"- Login to Syncrify server's interface as 'admin'\r\n" +
						"- Click *ISP Configuration* under *Quick Links*\r\n" +
						"- Click *Branding Syncrify Client*\r\n" +
						"- Follow instructions on screen\r\n" +
						"\r\n" +
						"NOTE: To avoid rebuilding the client manually, check the box that reads 'Rebuild client' when submitting the " +
						"request for custom client.";
				String adminEmail = AppConfig.getInstance().getStringValue("adminEmail", "");
				EmailValidator mailer = getMailer("Administrator");
				try {
					mailer.sendTextMail( adminEmail, "", "", subject, body );
				} catch (VelroniaException e) {
					LoggingFW.log ( LoggingFW.ERROR, this, "Unable to send reminder email for custom client. Error: " + e.getMessage() );
				}
			}
			return;
		}
		DelayedBrandCheck dbc = new DelayedBrandCheck (this);

		if ( !isLastSubmissionExpired () ){
			LoggingFW.log (
					LoggingFW.INFO,
					this,
					"A request for branding was submitted less than an hour ago. Skipping another request. " +
					"Last submission time: " + GenericUtils.formatDateTime(lastSubmittedOn));
			return;
		}

		// The timestamp is set before the thread starts, so another call within the hour is
		// skipped even while this build is still running.
		lastSubmittedOn = System.currentTimeMillis();
		new Thread (dbc).start();
	}

	/**
	 * Build custom client by sending requests to the build server. The returned API will provide
	 * a URL location of branded installers, which this method will download to a local directory.
	 * <br><br>
	 * @param syncricyDefaultDatData Contents of default.dat
	 * @param serialNo Serial number of this Syncrify server
	 * @param count Number of the current build attempt
	 * @return true if everything went well. 
	 */
	final boolean buildCustomClient ( String syncricyDefaultDatData, String serialNo, int count ){

		// Attempts are numbered from 1, so at most 20 requests are sent. Each busy reply (status
		// 1) sleeps 60 s before the next one, which adds up to about 20 minutes of waiting plus
		// request time before giving up. The recursion depth stays at 21 frames or fewer.
		if ( count > 20 ){
			LoggingFW.log ( LoggingFW.ERROR, this, "Giving up trying to create custom installer." );
			sendEmailToAdmin(
					"Custom client builder",
					"Error occurred while creating custom installer for Syncrify client",
					getAutoEmailHeader() + "Too many unsuccessful attemps were made " +
					"trying to create a custom installer. Server is too busy. Retry creating " +
					"an installer later on. If the problem persis, contact support."
			);
			return false;
		}

		// Prepare feeler URL
		String url	= AppConfig.getInstance().getStringValue("velroniaUrl", "http://builder.example/BuilderWebApp/" ) + "SyncrifyClientInstaller.do";

		Map data = new HashMap ();
		data.put("sn",     serialNo );
		data.put("data",   syncricyDefaultDatData );
		data.put("sb",     VersionManager.getInstance().getBuildNumber() + "");

		try {
			LoggingFW.log ( LoggingFW.INFO, this, "Sending request for custom client" );

			LoggingFW.log ( LoggingFW.DEBUG, "CBrand",	"Data sent: \r\n" +	syncricyDefaultDatData );

			/*
			 * 30 min timeout by default.
			 * To change Timeout settings for this, use Java parameter -Dbranding.timeout
			 */
			String responseXml	= GenericUtils.httpPost ( url, data,
					1000 * 60 * Integer.parseInt( System.getProperty("branding.timeout", "30") ));

			StringXmlConfig xml = new StringXmlConfig ( responseXml );

			if ( !xml.hasDocument() ) {
				LoggingFW.log (
						LoggingFW.ERROR,
						this,
						"XML data is NOT valid. \r\n\r\n" + xml
				);
				sendEmailToAdmin(
						"Custom client builder",
						"Error occurred while creating custom installer for Syncrify client",
						getAutoEmailHeader() + "The back-end server did not return expected data"
				);
				return false;
			}

			LoggingFW.log ( LoggingFW.DEBUG, "CBrand", responseXml );
			// Status 1 means busy (retry), 2 means URLs returned, 3 means server error, and
			// anything else is logged and returns false. A missing or non-numeric status throws
			// here and ends in the generic error email.
			int responseCode = Integer.parseInt( xml.getNodeValueByName("status"));

			if ( responseCode == 3 ){
				// The server sent an error
				LoggingFW.log (
						LoggingFW.ERROR,
						this,
						"Server sent an error while creating custom client. " +
						xml.getNodeValueByName("message")
				);
				sendEmailToAdmin(
						"Custom client builder",
						"Error occurred while creating custom installer for Syncrify client",
						getAutoEmailHeader() + "Server returned an error: " +
						xml.getNodeValueByName("message")
				);
				return false;
			} else if ( responseCode == 1 ){
				// Web server is busy.
				try {
					// Wait for a minute before retrying.
					LoggingFW.log (LoggingFW.INFO, "CBrand",	"Target web server is busy. Waiting for a minute before retrying...");
					Thread.sleep(1000 * 60);
				} catch (InterruptedException e) {}

				return buildCustomClient( syncricyDefaultDatData, serialNo, ++count );
			} else if ( responseCode ==	2 ){
				// URL values were returned (the good stuff). Go get them ...
				String sWindows 		= xml.getNodeValueByName("windows");
				String sWindows64		= xml.getNodeValueByName("windows64");
				String sWindowsServ 	= xml.getNodeValueByName("winServ");
				String sWindows64Serv 	= xml.getNodeValueByName("winServ64");
				String sMac 			= xml.getNodeValueByName("mac");
				String sMacServ 		= xml.getNodeValueByName("macServ");
				String sLinux 			= xml.getNodeValueByName("linux");
				String id				= xml.getNodeValueByName("id");

				/*
				 * Now download all these file into respective location.
				 */
				File downloadedWindows 		= new File ( CUSTOM_CLIENT_WINDOWS );
				File downloadedWindows64	= new File ( CUSTOM_CLIENT_WINDOWS64 );
				File downloadedWindowsServ 	= new File ( CUSTOM_CLIENT_WIN_SERV );
				File downloadedWindows64Serv= new File ( CUSTOM_CLIENT_WIN_SERV64 );
				File downloadedMac 			= new File ( CUSTOM_CLIENT_MAC );
				File downloadedMacServ 		= new File ( CUSTOM_CLIENT_MAC_SERV );
				File downloadedLinux		= new File ( CUSTOM_CLIENT_LINUX );

				// Make sure the directory always exists...
				downloadedWindows.getParentFile().mkdirs();

				/*
				 * Download the files to target server
				 */
				int md5Val = 0;
				// The bit doubles after every call, giving 1, 2, 4, 8, 16, 32 and 64 in the order
				// Windows, Windows64, WinServ, WinServ64, Mac, MacServ, Linux. The order here has
				// to match the 127 check below.
				int bitOn = 1;
				StringBuffer nsl = new StringBuffer ();

				md5Val = downloadClientFile ( sWindows, downloadedWindows, md5Val, nsl, bitOn ); bitOn *= 2;
				md5Val = downloadClientFile ( sWindows64, downloadedWindows64, md5Val, nsl, bitOn ); bitOn *= 2;
				md5Val = downloadClientFile ( sWindowsServ, downloadedWindowsServ, md5Val, nsl, bitOn ); bitOn *= 2;
				md5Val = downloadClientFile ( sWindows64Serv, downloadedWindows64Serv, md5Val, nsl, bitOn ); bitOn *= 2;
				md5Val = downloadClientFile ( sMac, downloadedMac, md5Val, nsl, bitOn ); bitOn *= 2;
				md5Val = downloadClientFile ( sMacServ, downloadedMacServ, md5Val, nsl, bitOn ); bitOn *= 2;
				md5Val = downloadClientFile ( sLinux, downloadedLinux, md5Val, nsl, bitOn ); bitOn *= 2;

				// Each of the seven downloads sets its own bit: 1+2+4+8+16+32+64 = 127. Any other
				// value means at least one file failed its MD5 check or its fetch threw. Adding or
				// removing an installer means changing this total.
				if ( md5Val == 127 ){
					// Download was successful
					LoggingFW.log ( LoggingFW.INFO, this, "MD5 signaures match" );
					try{
						/*
						 * Extract the syncrify client jar file from the Linux installer
						 */
						File fBinary = new File ( downloadedLinux.getParentFile(), "SyncrifyClient.jar" );

						if ( fBinary.exists() ){
							// Delete old file so we can extract a new one in its place
							fBinary.delete();
						}

						LoggingFW.log ( LoggingFW.DEBUG, this, "Linux file name: " + downloadedLinux.getAbsolutePath() );
						String lc = downloadedLinux.getAbsolutePath();

						int sCount = ZipArchiver.extractEntries(
								lc,
								downloadedLinux.getParentFile().getAbsolutePath() + "/",
								"SyncrifyClient.jar",
								null
						);
						// Exactly one extracted entry is expected. With 0 or more than 1, no .md5
						// is written.
						if ( sCount != 1 ){
							LoggingFW.log ( LoggingFW.ERROR, this, "Unable to extract SyncrifyClient.jar from zipped file. Total extracted file: " + sCount );
						} else{
							// Update MD5 hash value...
							String md5Hash = FileCipher.md5Hash( fBinary );

							GenericUtils.writeString( new File( fBinary.getAbsolutePath() + ".md5" ), md5Hash.trim());
						}

						LoggingFW.log ( LoggingFW.INFO, this, "Syncrify client successfully extracted to " + fBinary.getAbsolutePath() );
					}catch (VelroniaException e ) {
						LoggingFW.log ( LoggingFW.ERROR, this, "Unable to extract SyncrifyClient.jar from zipped file. " + e.getMessage() );
					}catch (Throwable t){
						LoggingFW.log ( LoggingFW.ERROR, this, "Unable to extract SyncrifyClient.jar or create MD5 signature. " + t.getMessage() );
					}

				} else{
					// One of the file did not download correctly...
					LoggingFW.log ( LoggingFW.INFO, this, "One or more files were not downloaded successfully. " + nsl.toString());


					StringBuilder email = new StringBuilder ();
					email.append("This is an automated message. Do NOT reply. "						).append("\r\n").append("\r\n");
					email.append("Although the installer files are built, they failed to download to your server. ");
					email.append("Follow the steps below to download them manually."				).append("\r\n").append("\r\n");
					email.append("Step 1:"															).append("\r\n");
					email.append("-------"															).append("\r\n");
					email.append("Download the following files and save them to their respective paths:").append("\r\n");
					email.append(nsl.toString()														).append("\r\n").append("\r\n");
					email.append("Step 2:"															).append("\r\n");
					email.append("-------"															).append("\r\n");
					email.append("Once downloading is complete, visit "								);


					// What is Syncrify's local URL?
					String prot 	= "http";
					// Port lookup order is httpPort, then httpPort2, then httpPortSSL switched to
					// https. If all three are 0 or missing, the link carries port 0.
					int port	= AppConfig.getInstance().getIntValue("httpPort", 0);

					if ( port <= 0 ) {
						port	= AppConfig.getInstance().getIntValue ("httpPort2", 0);
					}

					if ( port <= 0 ) {
						port	= AppConfig.getInstance().getIntValue ("httpPortSSL", 0);
						prot	= "https";
					}

					email.append( prot + "://localhost:" + port );
					// This link lands in the "en" branch of dealWithIt. That branch marks the
					// client available and sends the completion request for this id.
					email.append ( "/app?operation=cbrand&st=en&id=" ).append(id);

					sendEmailToAdmin (
							"Custom client builder",
							"Error occurred while creating custom installer for Syncrify client",
							email.toString()
					);

					// Returning true even though downloads failed makes
					// resubmitCustomizationRequest set resubmitCCR to false. Finishing the build
					// is then left to the admin, who opens the emailed st=en link.
					return true;
				}

				// The client is marked available only after all seven files passed the 127 check.
				markCustomClientAvailable();

				// Send completion...
				URL u = this.getClass().getResource( "/resources/CustomClientReady.txt");
				// Without the template, a plain email is sent and the method returns before
				// sendCompletionRequest is called.
				if ( u == null ){
					LoggingFW.log ( LoggingFW.ERROR, this, "Unable to locate CustomClientReady.txt file in resources");
					sendEmailToAdmin(
							"Custom client builder",
							"Client ready",
							getAutoEmailHeader() + "Custom client is now ready"

					);

					return true;
				}

				try {
					InputStream is		= u.openStream();
					String csIntro		= GenericUtils.readStreamToString(is);
					is.close();

					Hashtable ht		= new Hashtable ();
					ht.put("HOST_NAME", RegexUtil.getHostName2(false));

					String locations	= "";
					if ( downloadedWindows.exists() ){
						locations += "Integrated installer for Windows 32bit - " + downloadedWindows.getAbsolutePath() + "\r\n";
					}
					if ( downloadedWindows64.exists() ){
						locations += "Integrated installer for Windows 64bit - " + downloadedWindows64.getAbsolutePath() + "\r\n";
					}
					if ( downloadedWindowsServ.exists() ){
						locations += "Installer for Windows 32bit - " + downloadedWindowsServ.getAbsolutePath() + "\r\n";
					}
					if ( downloadedWindows64Serv.exists() ){
						locations += "Installer for Windows 64bit - " + downloadedWindows64Serv.getAbsolutePath() + "\r\n";
					}

					// Mac and Linux paths are always listed. Windows paths are listed only if
					// their files exist, since a platform without an http URL still counts as
					// verified.
					locations += "Installer for Mac - " + downloadedMac.getAbsolutePath() + "\r\n";
					locations += "Installer for Linux - " + downloadedLinux.getAbsolutePath() + "\r\n";

					ht.put("FILE_LOCATIONS", locations);

					// HOST_NAME and FILE_LOCATIONS are filled into the template using the "##"
					// marker.
					String cs = GenericUtils.substituteVariables ( csIntro, ht, "##");

					sendEmailToAdmin(
							"Custom client builder",
							"Client installer ready",
							getAutoEmailHeader() + cs

					);
					LoggingFW.log ( LoggingFW.INFO, this, "Client installer is ready. Email sent.");
				} catch (IOException e) {
					LoggingFW.log ( LoggingFW.ERROR, this, "Unable to read CustomClientReady.txt file. " + e.getMessage() );
				}

				// Ok, let's send the completion request
				sendCompletionRequest( id );

				return true;
			}else{
				// This new response code is not implemented...
				LoggingFW.log (LoggingFW.ERROR, this, "Invalid status returned from server while building custom client. Status = " + responseCode);
			}

		} catch (Throwable t){
			LoggingFW.log ( LoggingFW.ERROR, this, "Unable to submit request for custom client build. " + t.getMessage() );
			sendEmailToAdmin(
					"Custom client builder",
					"Error occurred while creating custom installer for Syncrify client",
					getAutoEmailHeader() + "An internal error occurred while communicating with Acme Soft's " +
					"web server. Unable to submit a request to create a custom client installer. Message: " + t.getMessage()
			);
		}
		return false;
	}

	/**
	 * Validates all the data from the branding form
	 * @return true if everything looks good
	 */
	private boolean validateBrandingRequest () {

		// Check if background colors are in correct format...
		String s = request.getParameter("titleImageBC");
		// An empty or absent colour skips the check. The value must be three comma-separated
		// integers from 0 to 255: "255,99,99" passes, "256,0,0" fails the range check and "a,b,c"
		// fails parsing. Every failure re-renders the form and returns false, so the caller must
		// not dispatch again.
		if ( s != null && s.length() > 0 ){
			String msg = "The background color for image must be in the following format<br><br><code>255,99,99</code>" +
			"<br><br>Each number should be an integer between 0 and 255 repsenting the value in RGB.";
			TokenList tl = new TokenList (s, ",");
			if ( tl.size() != 3 ){
				request.setAttribute("errorMsg", msg );
				showBrandingForm();
				return false;
			} else{
				try{
					int red = Integer.parseInt( tl.getToken(0));
					int green = Integer.parseInt( tl.getToken(1));
					int blue = Integer.parseInt( tl.getToken(2));
					if ( red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255 ){
						// Just check range
						request.setAttribute("errorMsg", msg );
						showBrandingForm();
						return false;
					}
				}catch (Throwable t) {
					request.setAttribute("errorMsg", msg );
					showBrandingForm();
					return false;
				}
			}
		}

		// Make sure that we don't have requests in quick successions...
		if ( !isLastSubmissionExpired () ){
			LoggingFW.log (
					LoggingFW.INFO,
					this,
					"A request for branding was submitted less than an hour ago. Skipping another request. " +
					"Last submission time: " + GenericUtils.formatDateTime(lastSubmittedOn)
			);
			request.setAttribute("errorMsg", "A request was submitted on " + GenericUtils.formatDateTime(lastSubmittedOn) +
					" to create a custom client. You must wait at least one hour before re-submitting another request.");
			showBrandingForm();
			return false;
		}

		return true;
	}

    /**
	 * Returns the contents that would recreate a default.dat file for Syncrify Client
	 * @return the default.dat contents built from the request parameters
	 */
	private String buildDefaultDotDat () {

		StringBuffer sb = new StringBuffer ();
		// The result is in properties format with CRLF line endings. showBrandingForm reads it
		// back with Properties.load.
		String sz = "\r\n";

		if ( request.getParameter("titleCompany") != null && request.getParameter("titleCompany").length() > 0 ) {
			sb.append("client.branding.appName=").append( request.getParameter("titleCompany") ).append(sz);
		}

		if ( request.getParameter("titleImage") != null && request.getParameter("titleImage").length() > 0 ) {
			sb.append("client.branding.image=").append( request.getParameter("titleImage") ).append(sz);
		}

		if ( request.getParameter("titleImageRA") != null && request.getParameter("titleImageRA").length() > 0 ) {
			sb.append("client.branding.image.rightAlign=").append( request.getParameter("titleImageRA") ).append(sz);
		}

		if ( request.getParameter("titleImageBC") != null && request.getParameter("titleImageBC").length() > 0 ) {
			sb.append("client.branding.bkColor=").append( request.getParameter("titleImageBC") ).append(sz);
		}

		if ( request.getParameter("serverUrl") != null && request.getParameter("serverUrl").length() > 0 ) {
			sb.append("server.url=").append( request.getParameter("serverUrl") ).append(sz);
		}

		// The read-only URL flag is written only when a company title is also given.
		if ( request.getParameter("titleCompany") != null && request.getParameter("titleCompany").length() > 0
				&& request.getParameter("serverURLReadOnly") != null && request.getParameter("serverURLReadOnly").length() > 0) {
			sb.append("server.url.readonly=").append( request.getParameter("serverURLReadOnly") ).append(sz);
		}

		if ( request.getParameter("hideProfiles") != null && request.getParameter("hideProfiles").length() > 0 ) {
			sb.append("allow.profile.creation=").append( request.getParameter("hideProfiles") ).append(sz);
		}

		// A checkbox left unchecked sends no parameter, so only the off-state is written. Two-way
		// sync always forces server-side deletion off.
		if ( request.getParameter("deleteFiles") == null || request.getParameter("twoWaySync") != null ) {
			// If two-way sync is turned on then keep unchecked and stop bothering with it.
			sb.append("delete.files.from.server=false").append(sz);
		}

		// Only the disabled state is written. When the box is checked, the key is left out.
		if ( request.getParameter("useCompression") == null ) {
			sb.append("compress.data=false").append(sz);
		}

		if ( request.getParameter("emailReport") == null ) {
			sb.append("send.email.report=false").append(sz);
		}

		if ( request.getParameter("allowEncryption") == null ) {
			sb.append("hide.encryption.options=true").append(sz);
		}

		if ( request.getParameter("hideProfiles") != null ) {
			sb.append("allow.profile.creation=false").append(sz);
		}

		if ( request.getParameter("hideAdvancedTab") != null && request.getParameter("hideAdvancedTab").equalsIgnoreCase("true") ) {
			sb.append("hide.advanced.options=true").append(sz);
		}

		if ( request.getParameter("disableStatusViewer") != null && request.getParameter("disableStatusViewer").equalsIgnoreCase("true") ) {
			sb.append("disable.status.viewer=true").append(sz);
		}

		if ( request.getParameter("enableVersioning") != null && request.getParameter("enableVersioning").length() > 0 ) {
			sb.append("enable.versioning=").append( request.getParameter("enableVersioning") ).append(sz);
		}

		if ( request.getParameter("twoWaySync") != null && request.getParameter("twoWaySync").length() > 0 ) {
			sb.append("enable.twoway.sync=").append( request.getParameter("twoWaySync") ).append(sz);
		}

		if ( request.getParameter("backupLockedFiles") != null && request.getParameter("backupLockedFiles").length() > 0 ) {
			sb.append("enable.vss=").append( request.getParameter("backupLockedFiles") ).append(sz);
		}

		if ( request.getParameter("emailRecipient") != null && request.getParameter("emailRecipient").length() > 0 ) {
			sb.append("send.email.report.recipient=").append( request.getParameter("emailRecipient") ).append(sz);
		}

		if ( request.getParameter("siteRootURL") != null && request.getParameter("siteRootURL").length() > 0 ) {
			sb.append("site.root.url=").append( request.getParameter("siteRootURL") ).append(sz);
		}

		if ( request.getParameter("aboutURL") != null && request.getParameter("aboutURL").length() > 0 ) {
			sb.append("site.about.url=").append( request.getParameter("aboutURL") ).append(sz);
		}

		if ( request.getParameter("helpURL") != null && request.getParameter("helpURL").length() > 0 ) {
			sb.append("site.help.url=").append( request.getParameter("helpURL") ).append(sz);
		}

		if ( request.getParameter("direction") != null && request.getParameter("direction").length() > 0 ) {
			sb.append("backup.direction=").append( request.getParameter("direction") ).append(sz);
		}

		if ( request.getParameter("installationFolder") != null && request.getParameter("installationFolder").length() > 0 ) {
			sb.append("installation.folder.name=").append( request.getParameter("installationFolder") ).append(sz);
		}

		if ( request.getParameter("programGroup") != null && request.getParameter("programGroup").length() > 0 ) {
			sb.append("installation.pg.name=").append( request.getParameter("programGroup") ).append(sz);
		}

		if ( request.getParameter("installerType") != null && request.getParameter("installerType").length() > 0 ) {
			sb.append("installer.type=").append( request.getParameter("installerType") ).append(sz);
		}

		// "en" maps to country US and "pt" to BR. Any code not listed here writes no language or
		// country lines.
		if ( request.getParameter("language") != null && request.getParameter("language").length() > 0 ) {
			String ln	= request.getParameter("language");
			if ( ln.equals("de") ){
				sb.append("client.branding.country=DE").append(sz);
				sb.append("client.branding.language=de").append(sz);
			}
			else if ( ln.equals("en") ){
				sb.append("client.branding.country=US").append(sz);
				sb.append("client.branding.language=en").append(sz);
			}
			else if ( ln.equals("es") ){
				sb.append("client.branding.country=ES").append(sz);
				sb.append("client.branding.language=es").append(sz);
			}
			else if ( ln.equals("fr") ){
				sb.append("client.branding.country=FR").append(sz);
				sb.append("client.branding.language=fr").append(sz);
			}
			else if ( ln.equals("it") ){
				sb.append("client.branding.country=IT").append(sz);
				sb.append("client.branding.language=it").append(sz);
			}
			else if ( ln.equals("nl") ){
				sb.append("client.branding.country=NL").append(sz);
				sb.append("client.branding.language=nl").append(sz);
			}
			else if ( ln.equals("pt") ){
				sb.append("client.branding.country=BR").append(sz);
				sb.append("client.branding.language=pt").append(sz);
			}
			else if ( ln.equals("da") ){
				sb.append("client.branding.country=DK").append(sz);
				sb.append("client.branding.language=da").append(sz);
			}
		}

		// Just to indicate that some data has been customized...
		sb.append("customize.syncrify.client=true").append(sz);

		return sb.toString();
	}
}
