package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.TokenList;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.TimestampGuard;
import com.velronia.syncrify.firewall.FirewallManager;
import com.velronia.syncrify.clientadmin.ClientPingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Debugging extends SyncrifyHandler {
	/**
	 * Builds the option list of all system property names.
	 */
	private void loadPropertyOptions() {
		Properties props = System.getProperties();
		Enumeration enu = props.keys();
		StringBuffer sb = new StringBuffer();

		List propertyNames = new ArrayList();
		while (enu.hasMoreElements()) {
			propertyNames.add(enu.nextElement().toString());
		}
		// Properties keys enumerate in no set order, so they are sorted to give the option list a
		// stable, alphabetical order.
		Collections.sort(propertyNames);

		String key;
		for (int i = 0; i < propertyNames.size(); i++) {
			key = (String) propertyNames.get(i);
			// The key is escaped both as the option value and as its text, since property names
			// may hold quotes or angle brackets.
			sb.append("<option value=\"").append(GenericUtils.escapeHtml(key)).append("\">").append(GenericUtils.escapeHtml(key)).append("</option>\r\n");
		}
		request.setAttribute("propOptions", sb.toString());
	}
	/**
	 * 
	 * @see com.velronia.syncrify.handler.SyncrifyHandler#dealWithIt()
	 */
	@Override
	protected void dealWithIt() {

		String subtask = request.getParameter("st");

		if (subtask != null && subtask.equals("saf")) { // show Active File
			// A missing or non-numeric "jn" throws NumberFormatException before any job lookup.
			int jobNum = Integer.parseInt(request.getParameter("jn"));
			StringBuffer sb = new StringBuffer();
			JobDataHolder jd;
			if ((jd = JobRegistry.getInstance().getJob(jobNum)) != null) {
				FileSyncState fs;
				Iterator iter = jd.getActiveFiles();
				while (iter.hasNext()) {
					fs = (FileSyncState)iter.next();
					sb.append("<div class='syn_tilegray'>");
					sb.append("File: ").append(fs.getFile().getAbsolutePath()).append("<br>");
					sb.append("Block size: ").append(fs.getBlockCount()).append("<br>");
					// -1 marks a state whose block array is null, as distinct from an empty array,
					// which prints 0.
					sb.append("Total blocks: ").append(((fs.getBlocks()!=null)?fs.getBlocks().length:-1)).append("<br>");
					sb.append("</div><br>");
				}
				
				request.setAttribute("jobData", sb.toString());
				dispatchToJsp("Debug.jsp");
				return;
			} else {
				// An unknown job number falls back to the job list.
				showDebugPage();
			}
		} else if (subtask != null && subtask.equals("spv")){ // setPropertyValue
			String key = request.getParameter("pName");
			String value = request.getParameter("pValue");
			// An empty value is accepted but an empty name is not; System.setProperty rejects an
			// empty key with IllegalArgumentException. The change lasts only for this JVM.
			if (key != null && value != null && key.length() > 0) {
				// No need to save anything now ... store it only in memory
				System.setProperty(key, value);
			}
			showDebugPage();
		} else if (subtask != null && subtask.equals("wpt")){ // wake up client
			String clientKey = request.getParameter("cpk");
			ClientPingManager.getInstance().interruptClient(clientKey);
			showDebugPage();
		} else if (subtask != null && subtask.equals("et")) { // expire timestamp
			String dat = request.getParameter("ep");
			// "ep" is expected as "<jobNo>.<passkey>"; a non-numeric token makes parseInt throw
			// NumberFormatException.
			TokenList tl = new TokenList(dat, ".");
			int jobNo = Integer.parseInt(tl.getToken(0));
			int passkey = Integer.parseInt(tl.getToken(1));
			// The second token must equal the hash code of today's string from GenericUtils, so a
			// passkey matches only on the day it was made; otherwise nothing is backdated and the
			// job list is shown again.
			if (passkey == GenericUtils.getTodayString().hashCode()) {
				// allow it
				TimestampGuard tsExp = new TimestampGuard();
				tsExp.backdateTimestamp(jobNo);
			}
			showDebugPage();
		} else if (subtask != null && subtask.equals("fws")) { // Firewall status
			int status = FirewallManager.getInstance().isFirewallEnabled();
			request.setAttribute("jobData", FirewallManager.getInstance().describeFirewallResult(status));
			dispatchToJsp("Debug.jsp");
		} else if (subtask != null && subtask.equals("ofp")) { // Open firewall ports
			String portNo = request.getParameter("p");
			String displayName;
			// With "p" only that port is opened, under "d" or the default name. Without it, each
			// configured port above zero gets its own fixed rule name, and ports left at the -1
			// default are skipped.
			if (portNo != null) {
				// Some port number was specified
				if ( (displayName = request.getParameter("d")) == null) {
					// Display Name
					displayName = "Syncrify";
				}
				FirewallManager.getInstance().addFirewallRule(displayName, Integer.parseInt(portNo));
			} else {
				// open up ports specified in syncrify configuration
				int port;
				if ((port = AppConfig.getInstance().getIntValue("httpPort", -1)) > 0 ) {
					FirewallManager.getInstance().addFirewallRule("SyncrifyHttpPort1", port);
				}
				if ((port = AppConfig.getInstance().getIntValue("httpPort2", -1)) > 0 ) {
					FirewallManager.getInstance().addFirewallRule("SyncrifyHttpPort2", port);
				}
				if ((port = AppConfig.getInstance().getIntValue("httpPortSSL", -1)) > 0 ) {
					FirewallManager.getInstance().addFirewallRule("SyncrifyHttpPortSSL", port);
				}
			}
			dispatchToJsp("Debug.jsp");
		} else if (subtask != null && subtask.equals("cfp")) { // Check firewall ports
			int port;
			StringBuffer sb = new StringBuffer();

			// Check ports defined in the configuration
			if ((port = AppConfig.getInstance().getIntValue("httpPort", -1)) > 0 ) {
				int status = FirewallManager.getInstance().checkPort(port);
				sb.append("<b>Port number: ").append(port).append("</b>: ").append(FirewallManager.getInstance().describePortResult(status)).append("<br>");
			}
			if ((port = AppConfig.getInstance().getIntValue("httpPort2", -1)) > 0 ) {
				int status = FirewallManager.getInstance().checkPort(port);
				sb.append("<b>Port number: ").append(port).append("</b>: ").append(FirewallManager.getInstance().describePortResult(status)).append("<br>");
			}
			if ((port = AppConfig.getInstance().getIntValue("httpPortSSL", -1)) > 0 ) {
				int status = FirewallManager.getInstance().checkPort(port);
				sb.append("<b>Port number: ").append(port).append("</b>: ").append(FirewallManager.getInstance().describePortResult(status)).append("<br>");
			}
			request.setAttribute("jobData", sb.toString());
			dispatchToJsp("Debug.jsp");
		} else if (subtask != null && subtask.equals("efp")) { // Enable firewall port
			int port;
			StringBuffer sb = new StringBuffer();

			// Check ports defined in the configuration
			if ((port = AppConfig.getInstance().getIntValue("httpPort", -1)) > 0 ) {
				int status = FirewallManager.getInstance().enablePort(port);
				sb.append("<b>Port number: ").append(port).append("</b>: ").append(FirewallManager.getInstance().describePortResult(status)).append("<br>");
			}
			request.setAttribute("jobData", sb.toString());
			dispatchToJsp("Debug.jsp");
		} else if (subtask != null && subtask.equals("sblogs")) {
			// send backup log files
			String recipient = request.getParameter("recipient");
			if (recipient == null || recipient.isEmpty()) {
				dispatchToJsp("LogFileRecipients.jsp");
				return;
			}

			File logsFolder;

			// Get complete path for the data folder
			String dataFolderPath = StaticConfig.getInstance().getDataFolder();
			// An empty data folder makes "logs" resolve against the working directory.
			if (dataFolderPath.isEmpty()) {
				logsFolder = new File("logs");
			} else {
				logsFolder = new File(StaticConfig.getInstance().getDataFolder(), "logs");
			}
			TempFileManager tempFileManager = TempFileManager.getInstance();
			File zipFile = tempFileManager.createTempFile("logFiles", false, null);

			try {
				ZipArchiver.zipDirectory(logsFolder.getAbsolutePath(), zipFile.getAbsolutePath()); // zip folder

				EmailValidator ev = getMailer();
				ArrayList<File> attachments = new ArrayList<File>();
				attachments.add(zipFile);
				String subject = "Log files from " + GenericUtils.formatTimestamp(System.currentTimeMillis());
				String text = "Log files are attached";
				ev.sendMailWithAttachments(recipient, null, null, subject, text, false, attachments);
			} catch (Throwable err) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to send debug logs: " + err.getMessage());
				displayError("Error", "Unable to send debug logs: " + err.getMessage());
				return;
			}

			zipFile.delete();  // Now delete the zip file

			showDebugPage();
		} else {
			showDebugPage();
		}
	}
	/**
	 * Lists all active jobs and shows the debug page.
	 */
	private void showDebugPage() {
		JobDataHolder jd;
		// display all jobs etc.
		StringBuffer sb = new StringBuffer();
		Integer jobNum;
		Map job = JobRegistry.getInstance().getJobs();
		Iterator iter = job.keySet().iterator();
		while (iter.hasNext()) {
			jobNum = (Integer) iter.next();
			jd = (JobDataHolder)job.get(jobNum);
			sb.append("<li>Job number: ").append(jobNum).append(" - Total active files: ").append(jd.getActiveFileCount());
			// Each link reopens this handler with st=saf for that job number.
			sb.append(" ( <a href='app?operation=debug&st=saf&jn=").append(jobNum).append("'>show</a>) </li>");
		}

		String categoryDate = AppConfig.getInstance().getStringValue("cd", "-1");
		// "cd" defaults to "-1"; a non-numeric stored value makes parseLong throw
		// NumberFormatException.
		long l = Long.parseLong(categoryDate);

		loadPropertyOptions();

		request.setAttribute("jobData", sb.toString());
		request.setAttribute("showEnv", "true");
		request.setAttribute("fi", GenericUtils.formatDateTime(l));
		dispatchToJsp("Debug.jsp");
	}
}
