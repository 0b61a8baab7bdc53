package com.velronia.syncrify.firewall;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.PowerShellExecutor;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.xml.StringXmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

/**
 * A singleton responsible for checking and altering the port settings in the local Windows firewall
 * by running PowerShell scripts.
 *
 */
public final class FirewallManager {

	/**
	 * Lazily created on first call with no synchronization, so two threads calling getInstance at
	 * once may each build an instance.
	 */
	private static FirewallManager instance = null;

	public static FirewallManager getInstance(){
		if (instance == null){
			instance = new FirewallManager();
		}
		return instance;
	}
	private FirewallManager(){
	}

	/**
	 * Checks the state of the given port in the local firewall by running a PowerShell script.
	 * 
	 * @param portNumber - port number to check
	 * @return - if no power shell is present, then -1 is returned. Otherwise the exit code of the script
	 * 
	 * @see FirewallManager#describePortResult(int)
	 */

	public final int checkPort(int portNumber){


		// If PowerShell is not available on the system, then the method is short-circuited
		if (PowerShellExecutor.getInstance().isAvailable() == false){
			// -1 matches "Powershell not found" in describeFirewallResult, not a
			// describePortResult code.
			return -1;
		}

		/* -------------------------------*
		 * Check if port is already set   *
		 * -------------------------------*/
		FirewallResponse result = null;


		// Prepare values by which the script file will be parametrized. Alter the script file based on the OS, XP/7
		Hashtable scriptParams = new Hashtable();
		scriptParams.put("PortNumber", String.valueOf(portNumber));


		// Windows versions below 6.0 use the XP variants of the scripts; the same split is
		// repeated in enablePort and addFirewallRule.
		if (OsDetector.getOsVersion() < 6.0F) {	// XP/Server 2003/SBS 2003 or below
			result = runScript("sResources/checkPortXP.ps1", scriptParams);
		}else {	// Vista, 7, 8 and above
			result = runScript("sResources/checkPort.ps1", scriptParams);
		}

		// Can be a runScript failure code (-3 script resource missing, -4 unreadable) as well as a
		// script exit code such as 2, 3, 4 or 102 to 104.
		return result.getCode();
	}

	/**
	 * This method builds an xml document from <code>output</code>, dropping any lines that start with '#'
	 * 
	 * @param output - output of the script run by PowerShellExecutor
	 * @return - filtered output, or null if <code>output</code> is null
	 * 
	 */
	private static StringXmlConfig filterScriptOutput(String output){

		if (output == null) return null;

		LineNumberReader lnr = new LineNumberReader(new StringReader(output));

		String str = null;
		StringBuffer stringBuffer = new StringBuffer();
		while (true){
			try {
				// An IOException ends the loop, keeping whatever lines were already gathered.
				if ((str = lnr.readLine()) == null) break;
			} catch (IOException e) {
				break;
			}
			// Lines starting with '#' are dropped before parsing; every kept line is rejoined with
			// CRLF endings.
			if (str.startsWith("#") == false){
				stringBuffer.append(str).append("\r\n");
			}
		}
		// Initialize string-based xml config to parse the output of the script
		return new StringXmlConfig(stringBuffer.toString());
		
	}
	
	/**
	 * Enables the port indicated by portNumber in Windows firewall
	 * 
	 * @param portNumber - port number to be manipulated
	 * @return - -1 if power shell is not available on the OS, otherwise the exit code of the script
	 * 		(3 when the port is configured and enabled)
	 */
	public final int enablePort(int portNumber){

		// If PowerShell is not available on the system, then the method is short-circuited
		if (PowerShellExecutor.getInstance().isAvailable() == false){
			return -1;
		}
		FirewallResponse result = null;

		// Prepare values by which the script file will be parametrized. Alter the script file based on the OS, XP/7
		Hashtable scriptParams = new Hashtable();
		scriptParams.put("PortNumber", String.valueOf(portNumber));


		if (OsDetector.getOsVersion() < 6.0F) {	// XP/Server 2003/SBS 2003 or below
			result = runScript("sResources/enablePortXP.ps1", scriptParams);
		}else{
			result = runScript("sResources/enablePort.ps1", scriptParams);
		}

		// The caller treats 3 as success, the same code checkPort reports as "Port is configured".
		return result.getCode();
	}

	/**
	 * Run a PowerShell script named <code>script</code> and return its exit code together with its output
	 *  
	 * @param script - path of the script resource on the classpath. Cannot be null
	 * @param parameters - map containing parameter names that needs to be substituted in the power shell script
	 * @return - response with code -3 if the script was not found, -4 if it could not be read, otherwise the
	 * 		exit code of the script
	 */
	private FirewallResponse runScript(String script, Hashtable parameters){

		// Create a file handler to the script file
		
		File psFile = TempFileManager.getInstance().createTempFile("psScr", false, ".ps1");
		
		
		
		// Read the script file from the classpath
		URL url = getClass().getClassLoader().getResource(script);

		// This early return leaves the temp file from the line above undeleted.
		if (url == null) return new FirewallResponse(-3);

		try{
			InputStream is = url.openStream();
			String psScr = GenericUtils.readStreamToString(is);
			// If parameter substitution is needed, then do so at this stage. substituteVariables uses a marker  "^^" to identify the token within the script
			if (parameters != null){
				// Tokens in the script are wrapped in "^^" markers and replaced by the map values,
				// such as PortNumber and RuleName.
				psScr = GenericUtils.substituteVariables(psScr, parameters, "^^");
			}
			GenericUtils.writeString(psFile, psScr);			
		}catch (IOException e){
			// Log exception
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read " + script + ". Error: " + e);

			// A failed write also returns -4, and the temp file is left behind.
			return new FirewallResponse(-4);		// -4: Unable to read file

		}

		StringXmlConfig document = null;

		// Execute the command and capture the output and error stream
		StringBuffer outBuff = new StringBuffer();
		StringBuffer errBuff = new StringBuffer();
		
		int code = 0;
		// A zero exit code logs stdout at level WARN, any other code at DEBUG; stderr is always
		// logged at DEBUG.
		if ((code = PowerShellExecutor.getInstance().runScript(psFile.getAbsolutePath(), outBuff, errBuff, true)) == 0){
			LoggingFW.log(LoggingFW.WARN, "ps_stdout", outBuff.toString());
		}else{
			LoggingFW.log(LoggingFW.DEBUG, "ps_stdout", outBuff.toString());
		}
		LoggingFW.log(LoggingFW.DEBUG, "ps_stderr", errBuff.toString());
				
		// Only lines not starting with '#' reach the XML parser.
		document = FirewallManager.filterScriptOutput(outBuff.toString());
		// Delete the file
		psFile.delete();

		// The response keeps the script's exit code even when the output could not be parsed.
		return new FirewallResponse(code, document);
	}
	
	/**
	 * Codes 102 to 104 mirror 2 to 4 plus 100, meaning the same port state with the firewall
	 * disabled.
	 */
	public static String describePortResult(int code){
		switch (code){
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
				return "Unexpected result: " + code;
		}
	}

	/**
	 * -2 and -1 come from isFirewallEnabled itself; 1, 100 and 200 are script exit codes.
	 */
	public static String describeFirewallResult(int code){
		switch (code){
			case -2:
				return "Not running on Windows OS";
			case -1:
				return "Powershell not found";
			case 1:
				return "Firewall is enabled";
			case 100:
				return "Firewall is disabled";
			case 200:
				return "Firewall is enabled but no rules are allowed";
			default:
				return "Unexpected result: " + code;
		}
	}
	
	/**
	 * Figures out whether the firewall is on or off on the host machine. To figure out the status, a power shell script is 
	 * used.
	 * <br/>
	 * <br/>
	 * 1. -1 if power shell is not on the system
	 * <br/><br/>
	 * 2. -2 if Windows OS is not detected
	 * <br/><br/>
	 *  Else return the exit code of an embedded PowerShell script. This method looks for a resource named
	 * "isFirewallEnabled.ps1" that is part of the jar file. 
	 * 
	 * 
	 * 
	 * @return
	 * 		<ul>
	 * 			<li>-1: if power shell is not available on the system</li>
	 * 			<li>1: if the firewall is enabled</li>
	 * 			<li>100: if the firewall is not enabled</li>
	 * 			<li>-2: if not on Windows OS
	 * 			<li>-3: if the script was not found
	 * 			<li>-4: if unable to read the script file
	 * 		</ul>
	 */
	public final int isFirewallEnabled(){

		// First confirm the operating system is Windows
		if (OsDetector.isWindows() == false){
			return -2;
		}

		// Then check that power shell is installed
		if (PowerShellExecutor.getInstance().isAvailable()){
			// The script takes no parameters, so no substitution is done.
			FirewallResponse result = runScript("sResources/isFirewallEnabled.ps1", null);
			return result.getCode();
		}

		return -1;
	}

	private void openPortInFirewall(String ruleName, int port){

		// Zero or negative skips the port; enableSyncrifyPorts passes -1 for an unset config key.
		if (port <= 0) 	return;

		// Check the current state of the port
		int codeCheckPort = checkPort(port);

		// Code 4 means the rule exists but is disabled, so it is enabled rather than added again.
		if (codeCheckPort == 4){

			// Port is not enabled. Attempt to enable it now!
			LoggingFW.log(LoggingFW.INFO, this, "Attempting to enable port " + port + " in local FW");

			int codeNow = enablePort(port);
			if (codeNow == 3){
				// Port successfully enabled
				LoggingFW.log(LoggingFW.INFO, this, "Successfully enabled port " + port);
			}else{
				// Unable to enable port
				LoggingFW.log(LoggingFW.WARN, this, "Unable to configure local FW. Result code: " + codeNow);
			}
		} else if (codeCheckPort == 2){

			// Port is not present. Add it to the FW now!
			LoggingFW.log(LoggingFW.INFO, this, "Attempting to open port " + port + " in local FW");

			boolean result = addFirewallRule(ruleName, port);

			if (result){
				// Port successfully enabled
				LoggingFW.log(LoggingFW.INFO, this, "Successfully enabled port " + port);
			}else{
				// Unable to add the port into windows firewall
				LoggingFW.log(LoggingFW.WARN, this, "Unable to configure local FW. Result code: " + result);
			}
		} else if (codeCheckPort == 103
				|| codeCheckPort == 104
				|| codeCheckPort == 102){

			// Firewall is disabled. No change made!
			LoggingFW.log(LoggingFW.INFO, this, "Local firewall is disable. No change made.");
		}
	}

	/**
	 * Checks if the firewall is turned on, then checks the ports configured as httpPort, httpPort2 and
	 * httpPortSSL and opens or enables them where needed.
	 */
	public final void enableSyncrifyPorts(){

		int status = isFirewallEnabled();

		// Ports are touched only when the firewall is on (1); disabled, no-rules (200) or
		// non-Windows states are just logged.
		if (status != 1){
			LoggingFW.log(LoggingFW.INFO, this, describeFirewallResult(status));
			return;
		}

		// -1 is the default for a missing key and makes openPortInFirewall skip the port.
		int port = AppConfig.getInstance().getIntValue("httpPort", -1);

		// Add port HTTP port to firewall
		openPortInFirewall("Syncrify", port);

		// Add port HTTP port 2 port to firewall
		port = AppConfig.getInstance().getIntValue("httpPort2", -1);
		openPortInFirewall("Syncrify2", port);

		// Add port HTTPS port to firewall
		port = AppConfig.getInstance().getIntValue("httpPortSSL", -1);
		openPortInFirewall("SyncrifySSL", port);

	}

	/**
	 * Attempts to add a port to firewall
	 * 
	 * @param name - name of the firewall rule
	 * @param port - port number to be manipulated
	 * @return - true if the script reported the rule as added (code 1), false otherwise or if power shell
	 * 		is not available on the OS
	 */

	public final boolean addFirewallRule(String name, int port){

		// If PowerShell is not available on the system, then the method is short-circuited
		if (PowerShellExecutor.getInstance().isAvailable() == false){
			return false;
		}
		FirewallResponse result = null;

		// Prepare values by which the script file will be parametrized. Alter the script file based on the OS, XP/7
		Hashtable scriptParams = new Hashtable();
		scriptParams.put("RuleName", name);
		scriptParams.put("PortNumber", String.valueOf(port));


		if (OsDetector.getOsVersion() < 6.0F) {	// XP/Server 2003/SBS 2003 or below
			result = runScript("sResources/addFWRuleXP.ps1", scriptParams);
		}else{
			result = runScript("sResources/addFWRule.ps1", scriptParams);
		}

		// Only exit code 1 counts as success; -3 and -4 failures also give false.
		if (result.getCode() == 1){
			return true;
		}
		return false;
	}


}
