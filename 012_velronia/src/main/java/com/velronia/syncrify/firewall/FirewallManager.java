package com.velronia.syncrify.firewall;

import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.PowershellRunner;
import app.crypt.TempFileManager;
import com.velronia.commons.util.script.ScriptOutput;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.SystemUtil;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

/**
 * Configures local Windows Firewall using Powershell scripts.
 */
public final class FirewallManager {

	private static FirewallManager instance = null;

	/*************************************************************************
	 * Singleton
	 *************************************************************************/
	public static FirewallManager getInstance() {
		// Lazy creation with no synchronization, so two threads calling this at the same moment
		// can each create an instance.
		if (instance == null) {
			instance = new FirewallManager();
		}
		return instance;
	}

	private FirewallManager() {
		
	}
	
	/*************************************************************************
	 * Returns the status of a port.
	 * The result should be one of the following:
<ul>
<li>2 : Port is not configured
<li>3 : Port is configured
<li>4 : Port is configured but NOT enabled
<li>102 : Port is not configured - firewall is disabled
<li>103 : Port is configured - firewall is disabled
<li>104 : Port is configure but NOT enabled - firewall is disabled
<li>-3 : This JVM was unable to locate the script PS file
<li>-4 : This JVM was unable to read the script PS file
<li>-1 : Powershell not found
</ul>
	 *************************************************************************/
	public final int checkPort(int portNumber) {

		if (PowershellRunner.getInstance().isAvailable() == false) {
			return -1;
		}
		Hashtable ht = new Hashtable();
		ht.put("PortNumber", String.valueOf(portNumber));
		// Windows versions below 6 (XP and older) get separate XP scripts; every other version
		// uses the newer script. The script's exit code is returned unchanged as the port status.
		FirewallResult result = runScript((SystemUtil.getOsVersion() < 6f) ? "sResources/checkPortXP.ps1" : "sResources/checkPort.ps1", ht);
		return result.getResultCode();
	}

	/**
	 * Removes the lines with # in the first column
	 *************************************************************************/
	private static ScriptOutput stripCommentLines(String input) {
		if (input == null) {
			return null;
		}
		LineNumberReader lnr = new LineNumberReader(new StringReader(input));

		StringBuffer buf = new StringBuffer();
		while (true) {
			String line = null;
			try {
				line = lnr.readLine();
			} catch (IOException e) {
				// A read error ends the scan early, keeping whatever lines were collected so far.
				break;
			}

			if (line == null) {
				break;
			}

			// Only a # in the very first column marks a comment; an indented # line is kept. Kept
			// lines are rejoined with CRLF.
			if (line.startsWith("#") == false) {
				buf.append(line).append("\r\n");
			}
		}

		return new ScriptOutput(buf.toString());
	}

	/*************************************************************************
	 * Enables a port. A result of 3 means the port is configured.
	 * Other results:
<ul>
<li>-3 : This JVM was unable to locate the script PS file
<li>-4 : This JVM was unable to read the script PS file
<li>-1 : Powershell not found
</ul>
	 *************************************************************************/
	public final int enablePort(int portNumber) {
		if (PowershellRunner.getInstance().isAvailable() == false) {
			return -1;
		}
		Hashtable ht = new Hashtable();
		ht.put("PortNumber", String.valueOf(portNumber));
		FirewallResult result = runScript((SystemUtil.getOsVersion() < 6f) ? "sResources/enablePortXP.ps1" : "sResources/enablePort.ps1", ht);
		return result.getResultCode();
	}

	/*************************************************************************
	 * Runs the given script after replacing any parameters in the script with
	 * the passed hashtable.
	 *************************************************************************/
	private FirewallResult runScript(String name, Hashtable parms) {

		// The script is copied to a temp .ps1 file because PowerShell is given a file path, not
		// the script text.
		File fileToRun = TempFileManager.getInstance().createTempFile("psScr", false, ".ps1");

		URL url = this.getClass().getClassLoader().getResource(name);
		
		// A resource missing from the classpath yields -3 before any script runs. The temp file
		// made above is not deleted on this path.
		if (url == null) {
			return new FirewallResult(-3);
		}

		try {
			InputStream is = url.openStream();

			String contents = FormatUtil.readStream(is);

			if (parms != null) {
				// Placeholders in the script text are replaced from parms using the "^^" marker.
				// Keys must match the names the scripts expect, such as PortNumber and RuleName.
				contents = FormatUtil.replaceVariables(contents, parms, "^^");
			}

			FormatUtil.writeFile(fileToRun, contents);

		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + name + ". Error: " + e);
			// A read or write failure yields -4 before PowerShell runs, and is logged with the
			// resource name.
			return new FirewallResult(-4);
		}

		String cmd = fileToRun.getAbsolutePath();
		StringBuffer ret = new StringBuffer();
		StringBuffer err = new StringBuffer();

		// The script's exit code is the result code callers see, so checkPort, enablePort and
		// addFirewallRule read their status straight from it. A nonzero code is not treated as
		// failure here.
		int rc = PowershellRunner.getInstance().execute(cmd, ret, err, true);
		if (rc == 0) {
			LoggingFW.log(30000, "ps_stdout", ret.toString());
		} else {
			LoggingFW.log(10000, "ps_stdout", ret.toString());
		}
		LoggingFW.log(10000, "ps_stderr", err.toString());

		// Lines starting with # are dropped from stdout before it is wrapped as script output; a
		// null stdout stays null.
		ScriptOutput res = stripCommentLines(ret.toString());

		// Delete the temp file
		fileToRun.delete();

		return new FirewallResult(rc, res);
	}

	/**************************************************************************
	 * Returns a description of some of the commonly encountered status
	 *************************************************************************/
	public static String describePortStatus(int portStatus) {
		switch (portStatus) {
		case 2:
			return "Port is not configured";
		case 3:
			return "Port is configured";
		case 4:
			return "Port is configured but NOT enabled";
		case 102:
			return "Port is not configured - firewall is disabled";
		case 103:
			return "Port is configured - firewall is disabled";
		case 104:
			return "Port is configure but NOT enabled - firewall is disabled";
		default:
			return "Unexpected result: " + portStatus;
		}
	}

	/**********************************************************************************
	 * Describes commonly encountered firewall status
	 *********************************************************************************/
	public static String describeFirewallStatus(int fwStatus) {
		switch (fwStatus) {
		case -1:
			return "Powershell not found";
		case -2 :
			return "Not running on Windows OS";
		case 1:
			return "Firewall is enabled";
		case 200:
			return "Firewall is enabled but no rules are allowed";
		case 100:
			return "Firewall is disabled";
		default:
			return "Unexpected result: " + fwStatus;
		}
	}

	/***********************************************************************
	 * Returns the firewall status; -2 when not running on Windows and
	 * -1 when Powershell is not found.
	 ***********************************************************************/
	public final int getFirewallStatus() {
		
		// The Windows check comes before the PowerShell check, so a non-Windows host reports -2,
		// never -1.
		if (SystemUtil.isWindows() == false) {
			return -2;
		}

		if (PowershellRunner.getInstance().isAvailable()) {
			FirewallResult result = runScript("sResources/isFirewallEnabled.ps1", null);
			return result.getResultCode();
		}

		return -1;
	}

	/*************************************************************************
	 * Errors are only logged, not reported to the calling code.
	 * @param appName
	 * @param portNumber number of the port to be configured. If the port number is less than
	 * 1 the port will not be configured.
	 *************************************************************************/
	private void configurePort(String appName, int portNumber) {
		// Zero or negative means the port is not set (the config default is -1), so nothing is
		// checked or changed.
		if (portNumber <= 0) {
			return;
		}
		int portStatus = checkPort(portNumber);
		// Status 4 means a rule exists but is disabled, so it is enabled in place rather than
		// added again. Status 2 means no rule exists, so a new one is added.
		if (portStatus == 4) {

			LoggingFW.log(20000, this, "Attempting to enable port " + portNumber + " in local FW");

			int result = enablePort(portNumber);
			if (result == 3) {
				LoggingFW.log(20000, this, "Successfully enabled port " + portNumber);
			} else {
				LoggingFW.log(30000, this, "Unable to configure local FW. Result code: " + result);
			}
		} else if (portStatus == 2) {
			LoggingFW.log(20000, this, "Attempting to open port " + portNumber + " in local FW");
			boolean result = addFirewallRule(appName, portNumber);
			if (result) {
				LoggingFW.log(20000, this, "Successfully enabled port " + portNumber);
			} else {
				LoggingFW.log(30000, this, "Unable to configure local FW. Result code: " + result);
			}
		} else if (portStatus == 103 || portStatus == 104 || portStatus == 102) {
			LoggingFW.log(20000, this, "Local firewall is disable. No change made.");
		}
		return;
	}
	
	/****************************************************************************************
	 * Opens or enables the configured Syncrify ports in the local firewall,
	 * provided the firewall is enabled (status 1).
	 *****************************************************************************************/
	public final void configureSyncrifyPorts() {

		int firewallStatus = getFirewallStatus();

		// Ports are configured only when status is exactly 1. Status 200 (enabled but no rules
		// allowed) and every error code stop here.
		if (firewallStatus != 1) {
			LoggingFW.log(20000, this, describeFirewallStatus(firewallStatus));
			return;
		}

		// Each of the three ports is configured on its own; one missing or failing port does not
		// stop the others.
		int port = AppConfig.getInstance().getIntValue("httpPort", -1);
		configurePort("Syncrify", port);

		port = AppConfig.getInstance().getIntValue("httpPort2", -1);
		configurePort("Syncrify2", port);

		port = AppConfig.getInstance().getIntValue("httpPortSSL", -1);
		configurePort("SyncrifySSL", port);
	}

	/**************************************************************************
	 * Adds a firewall rule with the specified name and port.
	 * @param ruleName name of the firewall rule
	 * @param portNumber port number for protocol TCP
	 * @return true if the script returned 1
	 *************************************************************************/
	public final boolean addFirewallRule(String ruleName, int portNumber) {

		if (PowershellRunner.getInstance().isAvailable() == false) {
			return false;
		}
		Hashtable ht = new Hashtable();
		ht.put("RuleName", ruleName);
		ht.put("PortNumber", String.valueOf(portNumber));
		
		FirewallResult result = runScript((SystemUtil.getOsVersion() < 6f) ? "sResources/addFWRuleXP.ps1" : "sResources/addFWRule.ps1", ht);

		// Only exit code 1 counts as success. The checkPort and enablePort scripts use 3 to mean
		// configured.
		if (result.getResultCode() == 1) {
			return true;
		} else {
			return false;
		}
	}

}
