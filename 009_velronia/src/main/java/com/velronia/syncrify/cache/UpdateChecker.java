package com.velronia.syncrify.cache;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.xml.StringXmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.dr.DrBackupManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class issues a HTTP POST command to a control server to check for
 * the expiry of the software
 */

public final class UpdateChecker implements EndOfDayTask {


	private static UpdateChecker instance = null;
	/**
	 * Last time the licence server was contacted
	 */
	private long lastCheckTime = 0;

	/**
	 * Build number reported by the licence server, -1 when not applicable.
	 */
	int latestBuild = -1;

	/**
	 * Last time the reminder mail was sent.
	 */
	long lastReminderTime;

	/**
	 * Expiry of support
	 */
	long expiryTime;

	/**
	 * Creating the instance also starts a background check thread.
	 */
	public static UpdateChecker getInstance() {
		if(instance == null)
			instance = new UpdateChecker();
		return instance;
	}

	private UpdateChecker() {
		// Every construction launches an UpdateCheckTask, which calls getExpiryTime on this
		// instance.
		startCheckThread();
	}

	/**
	 * Parse an instance of StringXmlConfig for the build number and store the parsed value. The value is only kept
	 * when it is above 400 and below the current build; otherwise -1 is stored.
	 *   
	 * @param readerXml
	 */
	private void parseBuildNumber(StringXmlConfig readerXml){
		String lbno = readerXml.getNodeValueByName("lb");
		String code = readerXml.getNodeValueByName("statusCode");
		
		// Reset first, so an error response or an unusable value clears the build from the
		// previous check.
		latestBuild = -1;
		
		if(code.equals("000") && GenericUtils.isInteger(lbno)){
			try{
				int latestBuildNum  = Integer.parseInt(lbno);
				// Example: with current build 500, a reported 450 is kept, while 500 or 399 leave
				// -1.
				if (latestBuildNum  > 400 && latestBuildNum  < VersionManager.getInstance().getBuildNumber()){
					latestBuild = latestBuildNum;
				}
			}catch(NumberFormatException nfe){
			}
		}
	}

	/**
	 * Populates the serial number, cost and other parameters in the request object, so that the same can be 
	 * displayed on the screen
	 * 
	 * @param request Object of interest
	 * @param groupId Group id; only sent to the server when positive.
	 */

	public final void populateRequest(HttpServletRequest request, int groupId) {
		// Null when both attempts fail or when the serial number's fourth token is positive.
		String response = fetchWithRetry(groupId);

		// Could not connect to server so ignore and return;
		if(response==null){
			return;
		}

		StringXmlConfig readerXml = new StringXmlConfig(response);

		String code = readerXml.getNodeValueByName("statusCode");

		parseBuildNumber(readerXml);

		float cost = 0;

		try {
			cost = Float.parseFloat(readerXml.getNodeValueByName("totalCost"));
		} catch (NumberFormatException nfe) {
			cost = 0;
		}

		// Get and apply the discount, if specified and applicable
		try {
			// Status 999 skips the discount. Example: cost 200 with discount 15 gives 200 - 30 =
			// 170.
			float discount = code.equalsIgnoreCase("999") ? 0 : Float.parseFloat(readerXml.getNodeValueByName("discountPercentage"));
			if(discount > 0)
				cost = cost - ((cost * discount) / 100);
		} catch (NumberFormatException nfe) {
			LoggingFW.log(LoggingFW.ERROR, this, "Discount percentage is invalid. " + readerXml.getNodeValueByName("discountPercentage"));
		}

		request.setAttribute("cost", GenericUtils.formatTwoDecimals(cost));
		request.setAttribute("company", AppConfig.getInstance().getStringValue("company"));
		request.setAttribute("pidno", readerXml.getNodeValueByName("pidno"));
		request.setAttribute("sn", AppConfig.getInstance().getStringValue("sn"));

		// Setting the status code for the page
		if(code.equalsIgnoreCase("999")) {
			request.setAttribute("cd", "o");
		} else if(code.equalsIgnoreCase("000")) {
			request.setAttribute("cd", "p");
		} else {
			request.setAttribute("cd", "e");
		}

	}

	/**
	 * Issues POST request to the licence server, and returns the string response, or null if the serial number
	 * indicates that no call is needed.
	 * 
	 * @param groupId Group id; only sent to the server when positive.
	 * @return Response from the server
	 * @throws IOException 
	 */

	private static String fetchServerResponse(int groupId) throws IOException {

		LicenseChecker lc = new LicenseChecker(); 
		String sn = AppConfig.getInstance().getStringValue("sn");

		// Do not remove the following...
		UrlProvider.getInstance();

		String url = UrlProvider.getUrl(1, false);

		// If the fourth token of the serial number is positive, then don't phone home
		TokenList tk = new TokenList(sn, "-");
		// The serial is split on '-' and token 3 is the fourth; a non-numeric token throws
		// NumberFormatException, which the IOException handlers in fetchWithRetry do not catch.
		int serviceYears = Integer.parseInt(tk.getToken(3));
		if(serviceYears > 0) {
			return null;
		}

		// Posting a configured value, serial number and maximum number of clients 
		Map postMap = new HashMap();
		postMap.put("c", AppConfig.getInstance().getStringValue(GenericUtils.shiftCharsForward("xm`olnb")));
		postMap.put("s", sn);
		postMap.put("n", LicenseChecker.getMaxClients() + "");

		if(groupId > 0)
			postMap.put("gp", String.valueOf(groupId));

		// 10000 ms timeout.
		String response = GenericUtils.httpPost(url, postMap, 10000);
		return response;
	}

	/**
	 * Issues the POST request, retrying once on an I/O error, and returns the response string
	 */

	private String fetchWithRetry(int groupId) {
		// Make HTTP POST call
		String response = null;
		try {
			// The single retry runs immediately, with no delay.
			response = fetchServerResponse(groupId);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "1st attempt - " + e.getMessage());
			try {
				// Retry for 2nd time
				response = fetchServerResponse(groupId);
			} catch (IOException e1) {
				LoggingFW.log(LoggingFW.ERROR, this, "2nd attempt - " + e1.getMessage());
			}
		}
		return response;
	}

	/**
	 * Returns the expiry time. If force is set, the value is fetched again from the licence server. */

	public final long refreshExpiry(boolean force) {
		// Zero makes the one-day window below count as expired.
		if(force)
			lastCheckTime = 0;
		return getExpiryTime();
	}

	/** 
	 * Get the expiry time. If the licence server has not been contacted in the last day, then fetch the details 
	 * against the serial number from the licence server */

	public final long getExpiryTime() {
		LicenseChecker lc = null;

		// Status below 2: skip the expiry check
		lc = new LicenseChecker();
		// 1000 works as a marker for no expiry check; isExpiryNear treats any value up to 1000 as
		// not expiring.
		if(lc.getStatus() < 2) {
			return 1000;
		}

		// If DR site, let it work
		if(DrBackupManager.getInstance().getDrType() == 1)
			return 1000;				

		// If a trial is active, use its expiry date
		if(lc.isTrialActive()) {
			return lc.getExpiryDate().getTime();
		}

		// If the last check was within the last day, return the same as the last check
		if(lastCheckTime < System.currentTimeMillis() - 86400000L) {
			expiryTime = fetchExpiryFromServer(0);
			lastCheckTime = System.currentTimeMillis();
		}
		return expiryTime;
		
	}

	/**
	 * Calls the licence server over the Internet and fetches expire time. If there is a network problem, then 
	 * this method returns either -1 or -2. Depending on the results from the server, a positive number is returned*/

	private long fetchExpiryFromServer(int groupId) {
		// Make HTTP POST call
		String response = fetchWithRetry(0);
		if(response == null)
			return -2l;

		StringXmlConfig readerXml = new StringXmlConfig(response);

		String code = readerXml.getNodeValueByName("statusCode");
		parseBuildNumber(readerXml);

		long supExpTime = -1;

		try {
			// A missing or non-numeric sed value gives -1.
			supExpTime = Long.parseLong(readerXml.getNodeValueByName("sed"));
		}
		catch(Exception e) {
			return -1l;
		}

		if(code.equalsIgnoreCase("999")) {
			return supExpTime;
		} else if(code.equalsIgnoreCase("000")) {
			return supExpTime;
		} else {
			// The server responded with an unrecognized status code
			return -1l;
		}

	}

	/**
	 * Launch a thread that checks for updates
	 */

	private void startCheckThread() {
		UpdateCheckTask task = new UpdateCheckTask(this);
		Thread t = new Thread(task);
		t.start();
	}

	/**
	 * Alerts the administrator about the availability of a newer build
	 */

	protected final void notifyAdminNewVersion() {
		int buildNo = VersionManager.getInstance().getNewBuildNumber();
		if(buildNo < 10) {
			LoggingFW.log(LoggingFW.WARN, this, "New build number is invalid.");
			return;
		}

		String sub =  "A new version of Syncrify is available - build: " + buildNo;
		StringBuffer msg = new StringBuffer();
		String newLine = "\r\n";

		appendEmailHeader(msg, newLine);

		msg.append("A newer build of Syncrify is available. Current build number is ")
		.append(VersionManager.getInstance().getBuildNumber())
		.append(", newer build number is ").append(buildNo)
		.append(newLine)
		.append(newLine);

		msg.append("Steps to upgrade").append(newLine);
		msg.append("----------------").append(newLine);
		msg.append("- Login to Syncrify server web interface using the *admin* account").append(newLine);
		msg.append("- Click *New version available* under the Quick Links").append(newLine).append(newLine);

		msg.append("Visit http://web.vendor.example/VersionHistory.htm to learn about the changes in this new build");

		if(EmailAlerter.getInstance().sendEmail(sub, msg.toString())) {
			// Update the configuration
			try {
				// setConfigValue returns false when the key is absent, so the key is then added.
				if(!AppConfig.getInstance().setConfigValue("notifyAdminForNewVer", String.valueOf(buildNo))) {
					AppConfig.getInstance().addConfigValue("notifyAdminForNewVer", String.valueOf(buildNo), ConfigHolder.CT_LONG);
				}
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			}
		}
	}

	/**
	 * Appends the email header in the specified the stringbuffer.
	 * 
	 * @param msg Buffer to append to
	 * @param newLine Line separator
	 */

	static final void appendEmailHeader(StringBuffer msg, String newLine) {
		msg.append("--------------------------------- DO NOT reply ---------------------------------").append(newLine);
		msg.append("This is an automatically generated email by Syncrify server running on ")
		.append(RegexUtil.getHostName2(false)).append(".").append(newLine);
		msg.append("--------------------------------- DO NOT reply ---------------------------------").append(newLine).append(newLine);
	}

	/**
	 * If the flag is set, whether the support expiry is within 15 days of now; otherwise whether the support 
	 * has already expired */

	public final boolean isExpiryNear(boolean checkAbort) {
		long suppExpiry = getExpiryTime();
		if(suppExpiry <= 1000)
			return false;

		if(checkAbort) {
			// 1296000000 ms is 15 days; the window reaches 15 days on both sides of now, so a
			// recently passed expiry also counts.
			if(suppExpiry > System.currentTimeMillis() - 1296000000L && suppExpiry < System.currentTimeMillis() + 1296000000L) {
				return true;
			}
		} else {
			if(suppExpiry < System.currentTimeMillis()) 
				return true;
		}
		return false;
	}

	/**
	 * Force reset on last check flag to trigger a force check for upgrade/expiry/etc.
	 */
	public final void resetLastCheck() {
		lastCheckTime = 0;
	}

	/**
	 * Called at the end of the day to start the check thread again
	 */
	@Override
	public final void execute() {
		// Each end of day spawns a new thread; the check's own one-day cache still applies.
		startCheckThread();
	}

	public final int getLatestBuild(){
		return latestBuild;
	}

}
