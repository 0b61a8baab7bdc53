/*
 * Runs a sequence of diagnostic checks and stores each outcome as a request attribute, then
 * forwards to a results JSP. The order is: optionally enable the Syncrify firewall ports, check
 * the version (which also tests Internet access), borrow a database connection, ask a remote
 * discovery host to scan the configured HTTP ports, send test emails, inspect the local firewall,
 * and time disk writes and reads in three folders. When the "skip" parameter is present, most
 * checks are replaced by fixed passing values, but the disk speed tests always run.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.XmlIntegerList;
import com.velronia.syncrify.firewall.FirewallManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Troubleshoot extends SyncrifyHandler {

	/**
	 * Returns false only when the version check throws, and in that case sets connToInternet to
	 * false; with "skip" it reports a non-latest version and a working connection without
	 * contacting anything.
	 */
	private boolean checkVersionAndInternet() {
		boolean rc = true;

		// Connectivity to Internet
		if ( request.getParameter("skip") != null){
			request.setAttribute("usingLatestVersion", "false");
			// Connectivity to Internet
			request.setAttribute("connToInternet", "true");
		}else{
			try {
				// A true result means a newer version exists, so usingLatestVersion becomes
				// "false".
				if ( VersionManager.getInstance().checkForNewVersion()) {
					request.setAttribute("usingLatestVersion", "false");
				} else {
					request.setAttribute("usingLatestVersion", "true");
				}
			} catch ( VelroniaException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to check for new version. " + e.getMessage(), e);
				// Connectivity to Internet
				request.setAttribute("connToInternet", "false");
				request.setAttribute("usingLatestVersion", "true");
				return false;
			}

			// Reached only when the version check did not throw, so a completed check counts as
			// proof of connectivity.
			request.setAttribute("connToInternet", "true");

		}

		return rc;
	}

	/**
	 * Writes a random file of fileSize megabytes into ioStats.directory, times the write, reads
	 * the file back in 4096-byte chunks, times the read, then deletes it. For example, 100 MB
	 * written in 2000 ms gives 100*1024*1024/2.0 = 52428800 bytes per second.
	 */
	private static void runSpeedTest(DiskIoStats ioStats, double fileSize) throws IOException {
		// The current milliseconds form the file name, so a second test in the same folder gets a
		// new name unless it starts within the same millisecond.
		File tempFile = new File(ioStats.directory, System.currentTimeMillis() + ".dat");
		long start = System.currentTimeMillis();
		RegexUtil.createRandomFile(tempFile, fileSize);
		long end = System.currentTimeMillis();

		ioStats.writeTime = end - start;
		// An elapsed time of zero is reported as Integer.MAX_VALUE instead of dividing by zero.
		if (start == end) {
			ioStats.writeBytesPerSec = Integer.MAX_VALUE;
		}else{			
			ioStats.writeBytesPerSec = (long) (fileSize * 1024 * 1024 / ((end - start)/1000.0));
		}

		start = System.currentTimeMillis();
		FileInputStream is = new FileInputStream( tempFile );
		BufferedInputStream bis = new BufferedInputStream( is );
		byte buff[] = new byte[4096];
		int nRead = 0;
		// The bytes read are discarded; only the time taken to reach end of stream matters.
		while ( ( nRead = bis.read( buff)) >= 0){			
		}
		bis.close();
		is.close();
		end = System.currentTimeMillis();

		ioStats.readTime = end - start;
		if (start == end) {
			ioStats.readBytesPerSec = Integer.MAX_VALUE;
		}else{			
			ioStats.readBytesPerSec = (long) (fileSize * 1024 * 1024 / ((end - start)/1000.0));
		}

		tempFile.delete();
	}

	/**
	 * Appends an HTML line describing the firewall state of the port and returns false when the
	 * firewall reports code 4 or 2. A port of zero or less, or any other code, returns true; only
	 * code 3 also appends text.
	 */
	private static boolean checkPortConfigured( StringBuffer sb, int port){
		if ( port > 0){
			int n = FirewallManager.getInstance().checkPort( port);
			// 3 = configured, 4 = configured but disabled, 2 = not configured
			if (n == 3){
				sb.append("Port ").append(port).append(" is configured<br>");
			}else if (n == 4){
				sb.append("Port ").append(port).append(" is configured but is disabled<br>");
				return false;
			}else if (n == 2){
				sb.append("Port ").append(port).append(" is <b>NOT</b> configured<br>");
				return false;
			}
		}
		return true;
	}
	

	@Override
	protected void dealWithIt() {
		String tmp = request.getParameter("st");
		// With st=cf the ports are enabled before any check runs, so the later local firewall
		// check sees the updated state.
		if ( tmp != null && tmp.equals("cf")){
			FirewallManager.getInstance().enableSyncrifyPorts();
		
		}
		// Check connectivity to the Internet by checking for a new version
		checkVersionAndInternet();

		//
		// Check if we can get a connection to the database
		//
		if ( request.getParameter("skip") != null){			
			request.setAttribute("connToDB", "true");
		}else{
			ConnectionPool cp = null;
			try {
				cp = ConnectionPool.getInstance();
				if (cp == null) {
					LoggingFW.log(LoggingFW.WARN, this, "Connection pool returned a null connection");
					request.setAttribute("connToDB", "false");
				} else{
					// The connection is released at once; the check only proves that one can be
					// obtained, without keeping a pooled connection.
					Connection conn = cp.borrowConnection(null);
					if (conn != null) {
						ConnectionPool.getInstance().releaseConnection(conn);
						request.setAttribute("connToDB", "true");
					} else {
						LoggingFW.log(LoggingFW.ERROR, this, "Connection pool returned a null connection");
						request.setAttribute("connToDB", "false");
					}
					
				}
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to get connection to database: " + e.getMessage());
				request.setAttribute("connToDB", "false");
			}
		}

		//
		// Check http ports
		//
		String discoveryHost = AppConfig.getInstance().getStringValue( "discoveryHost", "http://discovery.example/");
		// Builds a comma-separated list of the configured ports above zero. For example, httpPort
		// 80, httpPort2 -1 and httpPortSSL 443 give "80,443".
		StringBuffer ports = new StringBuffer();
		int httpPort = AppConfig.getInstance().getIntValue("httpPort", -1);
		int httpPort2 = AppConfig.getInstance().getIntValue("httpPort2", -1);
		int httpPortSSL = AppConfig.getInstance().getIntValue("httpPortSSL", -1);
		// Result codes: 0 means not checked (skip, or no port configured), 1 means the remote scan
		// listed the port as open, 2 means it did not, and 3 means the fetch or parse failed.
		int httpPortResult = 0;
		int httpPort2Result = 0;
		int httpPortSSLResult = 0;

		if ( request.getParameter("skip") != null){
			request.setAttribute("httpPortResults", new StringBuilder().append(httpPortResult).toString());
			request.setAttribute("httpPort2Results", new StringBuilder().append(httpPort2Result).toString());
			request.setAttribute("httpPortSSLResults", new StringBuilder().append(httpPortSSLResult).toString());
			request.setAttribute("httpPort", httpPort);
			request.setAttribute("httpPort2", httpPort2);
			request.setAttribute("httpPortSSL", httpPortSSL);
		}else{
			if ( httpPort > 0){
				ports.append(httpPort);
			}
			if ( httpPort2 > 0){
				if ( ports.length() > 0)
					ports.append(",");
				ports.append( httpPort2 );
			}
			if ( httpPortSSL > 0){
				if ( ports.length() > 0)
					ports.append(",");
				ports.append( httpPortSSL );
			}
			if ( ports.length() > 0){
				String url = discoveryHost  + "app?operation=pscan&pr=" + ports.toString();
				try {
					String content = com.velronia.commons.util.GenericUtils.fetchUrlContent(url, 30 * 1000);
					XmlIntegerList xl = new XmlIntegerList( content);
					List <Integer> openPorts = xl.getIntegers();
					// Each port is looked up even when it is not configured, so with other ports
					// scanned, an unset port such as -1 ends up with code 2.
					if ( openPorts.contains(httpPort)){
						httpPortResult = 1;
					}else{
						httpPortResult = 2;
					}
					if ( openPorts.contains(httpPort2)){
						httpPort2Result = 1;
					}else{
						httpPort2Result = 2;
					}
					if ( openPorts.contains(httpPortSSL)){
						httpPortSSLResult = 1;
					}else{
						httpPortSSLResult = 2;
					}
				} catch ( Throwable t) {
					LoggingFW.log(LoggingFW.ERROR, this, t.getMessage());
					httpPortResult = 3;
					httpPort2Result = 3;
					httpPortSSLResult = 3;
				}
			}
			request.setAttribute("httpPortResults", new StringBuilder().append(httpPortResult).toString());
			request.setAttribute("httpPort2Results", new StringBuilder().append(httpPort2Result).toString());
			request.setAttribute("httpPortSSLResults", new StringBuilder().append(httpPortSSLResult).toString());
			request.setAttribute("httpPort", httpPort);
			request.setAttribute("httpPort2", httpPort2);
			request.setAttribute("httpPortSSL", httpPortSSL);
		}
		//
		// Check if we can send an email
		//
		int smtpRC = 0;
		String smtpError = "";
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		if ( request.getParameter("skip") != null){
			request.setAttribute("smtpRC", new StringBuilder().append(smtpRC).toString());
			request.setAttribute("smtpError", smtpError);
			request.setAttribute("adminEmail", adminEmail);
		}else{
			EmailValidator ma = super.getMailer("TS Tester");
			String subject = "Testing email connectivity in Syncrify";
			String body = "This is a test. This message is generated when troubleshooting Syncrify. Please ingore.";
			
			try {
				ma.sendTextMail(adminEmail, "", "", subject, body);
			} catch (VelroniaException e) {
				if ( e.getErrorCode() == 1){
					smtpRC = 1;
				}else{
					smtpRC = 2;
				}
				smtpError = e.getMessage();
			}

			// The second message, to tsRecipient, is sent only when the first succeeded.
			// adminEmail is overwritten, so the adminEmail attribute then shows the tsRecipient
			// address.
			if ( smtpRC == 0){
				adminEmail = AppConfig.getInstance().getStringValue("tsRecipient", "tsTester@mail.example");
				try {
					ma.sendTextMail(adminEmail, "", "", subject, body);
					smtpRC = 100;
				} catch (VelroniaException e) {
					smtpError = e.getMessage();
					smtpRC = 3;
				}		
			}

			request.setAttribute("smtpRC", new StringBuilder().append(smtpRC).toString());
			request.setAttribute("smtpError", smtpError);
			request.setAttribute("adminEmail", adminEmail);
		}


		// Check if user is running a local firewall
		if ( request.getParameter("skip") != null){
			request.setAttribute("showLocalFW", "true");
			// Is local firewall enabled? If yes, is Syncrify being allowed to run by the firewall?
			request.setAttribute("localFWStatus", "passed");
			request.setAttribute("lfwDescrip", "Ok");
		}else{
			// Codes 1, 100 and 200 show the local firewall section, but only code 1 runs the
			// per-port checks below.
			int fw = FirewallManager.getInstance().isFirewallEnabled();
			if ( fw == 1 || fw == 100 || fw == 200)
				request.setAttribute("showLocalFW", "true");
			else
				request.setAttribute("showLocalFW", "false");

			// Is local firewall enabled? If yes, is Syncrify being allowed to run
			// by the firewall?
			String pass = "passed";
			// Collects the HTML lines from checkPortConfigured; it stays empty when fw is not 1,
			// and the status stays "passed".
			StringBuffer sb = new StringBuffer();
			if ( fw == 1){
				if ( !checkPortConfigured( sb, AppConfig.getInstance().getIntValue("httpPort", -1)))
					pass = "failed";
				if ( !checkPortConfigured( sb, AppConfig.getInstance().getIntValue("httpPort2", -1)))
					pass = "failed";
				if ( !checkPortConfigured( sb, AppConfig.getInstance().getIntValue("httpPortSSL", -1)))
					pass = "failed";				
			}
			request.setAttribute("localFWStatus", pass);
			request.setAttribute("lfwDescrip", sb);
		}


		//
		// Check read speed for temp folder, config folder and user repository folder
		//
		double fx = 100;
		String size = request.getParameter("filesize");
		if ( size != null){
			fx = Double.parseDouble(size);
		}
		
		DiskIoStats tempFolder = new DiskIoStats( this, TempFileManager.getInstance().createTempFile(null, true, null));
		DiskIoStats configFolder = new DiskIoStats( this, new File( StaticConfig.getInstance().getConfigFolder()));
		DiskIoStats userFolder = null;
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		// A null set means no repositories could be listed and records "-1"; an empty set leaves
		// userFolder null, which later records "0".
		Set s = um.getAllRepositories();
		if (s == null){
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to run speed test for user repository. No users found." );
			request.setAttribute("readSpeedUserRepository", "-1");
		}else{		
			// Only the first repository is tested; the loop breaks after one element, and each
			// element is cast to String as a path.
			for ( Iterator it = um.getAllRepositories().iterator(); it.hasNext();){
				userFolder = new DiskIoStats( this, new File( (String) it.next()));
				break;
			}
		}

			// Concatenating the double shows, for example, "100.0 MB".
			request.setAttribute("speedTestFileSize", fx + " MB");			

			// Result for temp folder
			try{
				runSpeedTest( tempFolder, fx);
				request.setAttribute("readSpeedTemp", tempFolder.summarize() );
			}catch( IOException e){
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to run speed test for temp folder: " + e.getMessage());
				request.setAttribute("readSpeedTemp", "-1");
			}

			// Result for installation folder
			try{
				runSpeedTest( configFolder, fx);
				request.setAttribute("readSpeedSyncrify", "" + configFolder.summarize());
			}catch( IOException e){
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to run speed test for installation folder: " + e.getMessage());
				request.setAttribute("readSpeedSyncrify", "-1");
			}

			// Result for user repository folder
			try{
				// When the set was null, neither branch runs, so the "-1" set earlier stays in
				// place.
				if ( userFolder != null){
					runSpeedTest( userFolder, fx);
					request.setAttribute("readSpeedUserRepository", "" + userFolder.summarize());
				}else if ( s != null){
					request.setAttribute("readSpeedUserRepository", "0");
				}
			}catch( IOException e){
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to run speed test for user repository folder: " + e.getMessage());
				request.setAttribute("readSpeedUserRepository", "-1");
			}

		
		
		// Forwards only after every attribute above has been set, so the JSP sees all results
		// together.
		dispatchToJsp("TroubleshootResults.jsp");
	}

}
