/*
 * Handles admin console requests by dispatching on the "st" request parameter: it saves port and
 * UPnP, SMTP, security or HTTP proxy settings into AppConfig or SecurityManager, then redraws the
 * settings through showConfigPage. A flag file in the config folder diverts every request except
 * the static IP save to a static IP form. Saving that form replaces /etc/network/interfaces,
 * restarts networking and deletes the flag. The save branches refuse changes while DrBackupManager
 * reports type 1, and an unknown or missing "st" lists repositories on AdminHome.jsp.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.cache.UpnpManager;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Admin panel
 */
public class AdminHome extends SyncrifyHandler {


  /**
   * Handles the admin console requests.
   */
  @Override
  protected void dealWithIt() {

    request.setAttribute("breadcrumbs", "Admin Console");

    // A null "st" skips every save branch and reaches the default panel, unless the flag file
    // exists.
    String switchType= request.getParameter("st");
    request.setAttribute("selectedTab", "Admin");

    // This branch is tested before the flag file check, so the form shown while the flag exists
    // can still be saved.
    if (switchType != null && switchType.equals("switchToStaticIPSave")) {

      String ipAddress= request.getParameter("ipAddress");
      String subnetMask= request.getParameter("subnetMask");
      String gateway= request.getParameter("gateway");
      String dnsServer= request.getParameter("dnsServer");

      if (subnetMask != null)
        subnetMask.equals("0.0.0.0");

      // The current file is moved aside before the new one is written, keeping one earlier copy
      // next to it.
      File ifaceFile= new File("/etc/network/interfaces");
      if (ifaceFile.exists()) {
        // The backup is the absolute path plus ".backup", giving /etc/network/interfaces.backup.
        File backup= new File(ifaceFile.getAbsolutePath() + ".backup");
        // An older backup is deleted first so the rename does not meet an existing target.
        if (backup.exists())
          backup.delete();
        ifaceFile.renameTo(backup);
      }

      // Networking is restarted only after writeToNetworkInterfaces reports that the new file was
      // written.
      if (writeToNetworkInterfaces(ipAddress, subnetMask, gateway, dnsServer)) {

        // The command is passed as an argument array, so no shell parses it.
        String[] command= new String[]{"/etc/init.d/networking", "restart"};
        ProcessRunner runner= new ProcessRunner();
        int returnCode= runner.run(command, null, null);

        // A non-zero exit code is only logged; the handler still clears the flag and shows the
        // settings page.
        if (returnCode != 0) {
          LoggingFW.log(LoggingFW.INFO, this, "Return code for network restart is NOT 0. It is " + returnCode);
        }

      }

      // The flag is deleted whatever the outcome, so the next request returns to the normal admin
      // screens.
      getSwitchFlagFile().delete();
      showConfigPage();
      return;
    }

    // While the flag file exists, this check comes before every other "st" value, including the
    // save branches below.
    if (getSwitchFlagFile().exists()) {

      // Pre-fill the static IP form with the current network settings
      List subnetMasks= RegexUtil.getSubnetMasks();

      // The form is pre-filled from the machine's current state; only the first subnet mask and
      // gateway are used.
      request.setAttribute("ipAddress", RegexUtil.getLocalIpAddress());
      // An empty list of masks gives an empty field rather than a value.
      if (subnetMasks.size() == 0)
        request.setAttribute("subnetMask", "");
      else
        request.setAttribute("subnetMask", subnetMasks.get(0));

      List gateways= RegexUtil.getDefaultGateways();
      // A null or empty gateway list gives an empty field.
      if (gateways == null || gateways.size() == 0)
        request.setAttribute("gateway", "");
      else
        request.setAttribute("gateway", gateways.get(0));

      request.setAttribute("dnsServer", DnsLookup.getDnsServers(" "));

      // Returning after the dispatch keeps the settings branches below from running.
      dispatchToJsp("SwitchToStaticIP.jsp");

      return;
    }

    // "main" redisplays the settings without saving anything.
    if (switchType != null && switchType.equals("main")) {
      showConfigPage();
      return;
    }

    if (switchType != null && switchType.equals("saveBasic")) {

      // Each save branch starts with this check; DR type 1 blocks the change and shows the message
      // on the settings page.
      if (DrBackupManager.getInstance().getDrType() == 1) {
        request.setAttribute("errorMessage", "You cannot modify any configuration when server role is set to DR-Slave");
        showConfigPage();
        return;
      }

      String httpPort= request.getParameter("httpPort");
      String httpPort2= request.getParameter("httpPort2");
      String sslHttpPort= request.getParameter("httpPortSSL");

      // The checkbox counts as on whenever the parameter is present, whatever its value; an absent
      // parameter means off.
      boolean proposedUpnpSetting= request.getParameter("useUpnp") != null;
      // This flag is true when the UPnP setting changes, and a true value starts (or, when now
      // disabled, stops) UPnP in the background after saving.
      boolean isRestartRequired= AppConfig.getInstance().getBooleanValue("useUpnp") != proposedUpnpSetting;

      // If any one of the three ports fails the integer check, none is saved and the settings page
      // shows the message.
      if (!GenericUtils.isInteger(httpPort) || !GenericUtils.isInteger(httpPort2) || !GenericUtils.isInteger(sslHttpPort)) {
        request.setAttribute("errorMessage", "HTTP Port, Secondary HTTP and SSL port must be a valid integer less than 60000");
        showConfigPage();
        return;
      }

      // The comparison runs before the new values are set, so it sees the stored ports; e.g.
      // stored 5800 and submitted 5801 sets the flag.
      boolean warnForRestart= false;
      if (AppConfig.getInstance().getLongValue("httpPort") != Integer.parseInt(httpPort) || AppConfig.getInstance().getLongValue("httpPort2") != Integer.parseInt(httpPort2)
          || AppConfig.getInstance().getLongValue("httpPortSSL") != Integer.parseInt(sslHttpPort)) {
        warnForRestart= true;
      }

      try {
        // The ports are set without the add fallback used for other keys.
        AppConfig.getInstance().setConfigValue("httpPort", httpPort);
        AppConfig.getInstance().setConfigValue("httpPort2", httpPort2);
        AppConfig.getInstance().setConfigValue("httpPortSSL", sslHttpPort);

        // When setConfigValue returns false, the key is created with addConfigValue as a boolean.
        if (!AppConfig.getInstance().setConfigValue("useUpnp", String.valueOf(proposedUpnpSetting)))
          AppConfig.getInstance().addConfigValue("useUpnp", String.valueOf(proposedUpnpSetting), ConfigHolder.CT_BOOLEAN);

        // Persists every value set above in a single save.
        AppConfig.getInstance().saveConfig();

        // Success messages are also passed under the "errorMessage" attribute.
        if (warnForRestart) {
          request.setAttribute("errorMessage", "Values have been saved. However, these values won't have any affect until Syncrify is restarted.");
          request.setAttribute("restartNeeded", "true");
        } else {
          request.setAttribute("errorMessage", "Values have been saved successfully");
        }
        // The page is dispatched before UPnP is started, and startInBackground runs it off the
        // request thread.
        showConfigPage();

        // Only a changed UPnP setting starts the UPnP manager here.
        if (isRestartRequired) {
          UpnpManager upnp= new UpnpManager();
          upnp.startInBackground();
        }
      } catch (InvalidInputException e) {
        // Any InvalidInputException from a set, add or save ends in a logged error and the
        // internal server error page.
        LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
        displayInternalServerError();
        return;
      }
    } else if (switchType != null && switchType.equals("saveSmtp")) {

      if (DrBackupManager.getInstance().getDrType() == 1) {
        request.setAttribute("errorMessage", "You cannot modify any configuration when server role is set to DR-Slave");
        showConfigPage();
        return;
      }

      // Save the SMTP configuration
      String adminEmail= request.getParameter("adminEmail");
      // SMTP values are stored as submitted, including null for missing parameters; only
      // adminEmail gets the add fallback.
      String smtpServer= request.getParameter("smtpServer");
      String smtpPort= request.getParameter("smtpPort");
      String smtpUser= request.getParameter("smtpUser");
      String smtpPassword= request.getParameter("smtpPassword");
      String smtpSecurity= request.getParameter("smtpSecurity");

      try {

        if (!AppConfig.getInstance().setConfigValue("adminEmail", adminEmail))
          AppConfig.getInstance().addConfigValue("adminEmail", adminEmail, ConfigHolder.CT_STRING);
        AppConfig.getInstance().setConfigValue("smtpServer", smtpServer);
        AppConfig.getInstance().setConfigValue("smtpPort", smtpPort);
        AppConfig.getInstance().setConfigValue("smtpUser", smtpUser);
        AppConfig.getInstance().setConfigValue("smtpPassword", smtpPassword);
        AppConfig.getInstance().setConfigValue("smtpSecurity", smtpSecurity);

        // Nothing reaches the config store on disk until this call.
        AppConfig.getInstance().saveConfig();

        request.setAttribute("errorMessage", "Values have been saved successfully");
        showConfigPage();
      } catch (InvalidInputException e) {
        LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
        displayInternalServerError();
        return;
      }

    } else if (switchType != null && switchType.equals("saveSecurity")) {

      // Same DR type 1 check as the other save branches.
      if (DrBackupManager.getInstance().getDrType() == 1) {
        request.setAttribute("errorMessage", "You cannot modify any configuration when server role is set to DR-Slave");
        showConfigPage();
        return;
      }

      // Save admin password and other admin security options
      String adminPwd= request.getParameter("adminPassword");
      // Unlike useUpnp, these checkboxes count only when the value is exactly "true"; e.g. "on" is
      // read as false.
      boolean isLocalhostOnly= request.getParameter("restrictAdminToLocalhost") != null && request.getParameter("restrictAdminToLocalhost").equals("true");
      boolean isEmailOnInvalidPassword= request.getParameter("alertInvalidPassword") != null && request.getParameter("alertInvalidPassword").equals("true");
      boolean isBlockIP= request.getParameter("blockIP") != null && request.getParameter("blockIP").equals("true");
      boolean isEmailOnInvalidPath= request.getParameter("alertManualPath") != null && request.getParameter("alertManualPath").equals("true");
      // Next two parameters control alerts on read/write
      // from/to disabled areas.
      boolean isAlertWriteToReadOnly= request.getParameter("alertWriteToReadOnly") != null && request.getParameter("alertWriteToReadOnly").equals("true");
      boolean isAlertReadFromWriteOnly= request.getParameter("alertReadFromWriteOnly") != null && request.getParameter("alertReadFromWriteOnly").equals("true");

      // Lets the administrator disable all CSRF protection code.
      boolean isDisableCSRF= request.getParameter("disableCSRFPrevention") != null && request.getParameter("disableCSRFPrevention").equals("true");
      // The system property is set right away, before and regardless of the save below, holding
      // the inverse: a checked box stores "false".
      System.setProperty("enable.CSRF.prevention", (!isDisableCSRF) + "");

      // Set only by the two SecurityManager changes below; AppConfig is saved in any case.
      boolean isAppConfigChanged= false;

      // A blank or whitespace-only password leaves the current one unchanged.
      if (adminPwd != null && adminPwd.trim().length() > 0) {
        com.velronia.sradef.config.SecurityManager.getInstance().alterPwd("admin", adminPwd, "");
        isAppConfigChanged= true;
      }

      // The restriction stored under 2 is rewritten only when its "localhost" state flips;
      // unchecking stores an empty string.
      boolean isLocalHostPreviously= com.velronia.sradef.config.SecurityManager.getInstance().getIPRestriction(2).equals("localhost");
      // Comparing old and new state avoids saving SecurityManager when nothing changed.
      if (isLocalHostPreviously != isLocalhostOnly) {
        com.velronia.sradef.config.SecurityManager.getInstance().alterIPRestriction(2, (isLocalhostOnly) ? "localhost" : "");
        isAppConfigChanged= true;
      }

      // SecurityManager is saved and the user map backed up only after a password or restriction
      // change.
      if (isAppConfigChanged) {
        com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();

        // Save back the map
        DrBackupManager.getInstance().backupUserMap();
      }

      try {
        // Each flag is stored as "true" or "false", created as a boolean key when setConfigValue
        // returns false.
        if (!AppConfig.getInstance().setConfigValue("alertInvalidPassword", String.valueOf(isEmailOnInvalidPassword)))
          AppConfig.getInstance().addConfigValue("alertInvalidPassword", String.valueOf(isEmailOnInvalidPassword), ConfigHolder.CT_BOOLEAN);

        if (!AppConfig.getInstance().setConfigValue("blockIP", String.valueOf(isBlockIP)))
          AppConfig.getInstance().addConfigValue("blockIP", String.valueOf(isBlockIP), ConfigHolder.CT_BOOLEAN);

        if (!AppConfig.getInstance().setConfigValue("alertManualPath", String.valueOf(isEmailOnInvalidPath)))
          AppConfig.getInstance().addConfigValue("alertManualPath", String.valueOf(isEmailOnInvalidPath), ConfigHolder.CT_BOOLEAN);

        if (!AppConfig.getInstance().setConfigValue("alertWriteToReadOnly", String.valueOf(isAlertWriteToReadOnly)))
          AppConfig.getInstance().addConfigValue("alertWriteToReadOnly", String.valueOf(isAlertWriteToReadOnly), ConfigHolder.CT_BOOLEAN);

        if (!AppConfig.getInstance().setConfigValue("alertReadFromWriteOnly", String.valueOf(isAlertReadFromWriteOnly)))
          AppConfig.getInstance().addConfigValue("alertReadFromWriteOnly", String.valueOf(isAlertReadFromWriteOnly), ConfigHolder.CT_BOOLEAN);

        if (!AppConfig.getInstance().setConfigValue("disableCSRFPrevention", String.valueOf(isDisableCSRF)))
          AppConfig.getInstance().addConfigValue("disableCSRFPrevention", String.valueOf(isDisableCSRF), ConfigHolder.CT_BOOLEAN);

        // One save covers all six flags.
        AppConfig.getInstance().saveConfig();

        request.setAttribute("errorMessage", "Values have been saved successfully");
        showConfigPage();
      } catch (InvalidInputException e) {
        LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
        displayInternalServerError();
        return;
      }

    } else if (switchType != null && switchType.equals("saveHttpProxy")) {

      // Same DR type 1 check as the other save branches.
      if (DrBackupManager.getInstance().getDrType() == 1) {
        request.setAttribute("errorMessage", "You cannot modify any configuration when server role is set to DR-Slave");
        showConfigPage();
        return;
      }

      // Save the HTTP Proxy configuration

      String host= request.getParameter("httpProxyHost");
      String port= request.getParameter("httpProxyPort");
      String user= request.getParameter("httpProxyUser");
      String password= request.getParameter("httpProxyPassword");

      // Missing values become empty strings and a missing or non-integer port becomes "0"; e.g.
      // "abc" is saved as "0".
      if (host == null)
        host= "";
      if (port == null || !GenericUtils.isInteger(port))
        port= "0";
      if (user == null)
        user= "";
      if (password == null)
        password= "";

      try {

        if (!AppConfig.getInstance().setConfigValue("httpProxyHost", host))
          AppConfig.getInstance().addConfigValue("httpProxyHost", host, ConfigHolder.CT_STRING);

        // The port key is created as a long type, unlike the string keys around it.
        if (!AppConfig.getInstance().setConfigValue("httpProxyPort", port))
          AppConfig.getInstance().addConfigValue("httpProxyPort", port, ConfigHolder.CT_LONG);

        if (!AppConfig.getInstance().setConfigValue("httpProxyUser", user))
          AppConfig.getInstance().addConfigValue("httpProxyUser", user, ConfigHolder.CT_STRING);

        if (!AppConfig.getInstance().setConfigValue("httpProxyPassword", password))
          AppConfig.getInstance().addConfigValue("httpProxyPassword", password, ConfigHolder.CT_STRING);

        // The proxy is applied only with a non-empty host and a port above 0, so a port saved as
        // "0" is stored but not applied.
        if (AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 && AppConfig.getInstance().getIntValue("httpProxyPort", 0) > 0) {
          GenericUtils.setProxy(AppConfig.getInstance().getStringValue("httpProxyHost"), AppConfig.getInstance().getIntValue("httpProxyPort", 0), -1, "",
              AppConfig.getInstance().getStringValue("httpProxyUser", ""), AppConfig.getInstance().getStringValue("httpProxyPassword", ""));
        }

        // The values were read back from AppConfig above before being written to disk here.
        AppConfig.getInstance().saveConfig();
        request.setAttribute("errorMessage", "Values have been saved successfully");
        showConfigPage();
      } catch (InvalidInputException e) {
        LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
        displayInternalServerError();
        return;
      }

    } else { // Default admin panel

      // Reached when "st" is null or unknown and no flag file exists.
      UserManager userManager= UserManagerFactory.getInstance().createUserManager();

      // ---------------------------------------------
      // Get all repositories
      // ---------------------------------------------
      request.setAttribute("filePaths", userManager.getAllRepositories());
      dispatchToJsp("AdminHome.jsp");
    }

  }

  /**
   * Writes to etc/network/interface file.<br>
   * This only works on systems that configure their network through
   * /etc/network/interfaces.
   * @param ipAddress ip address
   * @param subnetMask subnet mask
   * @param gateway gateway
   * @param dnsServer dns server
   * @return status of write. true = success, false = error
   */
  public boolean writeToNetworkInterfaces(String ipAddress, String subnetMask, String gateway, String dnsServer) {

    // Every value is cleaned before being placed in the file text.
    ipAddress= stripLineBreaks(ipAddress);
    subnetMask= stripLineBreaks(subnetMask);
    gateway= stripLineBreaks(gateway);
    dnsServer= stripLineBreaks(dnsServer);

    try {
      // The false argument makes FileWriter overwrite the file, creating it when absent.
      FileWriter fileWriter= new FileWriter("/etc/network/interfaces", false);
      BufferedWriter writer= new BufferedWriter(fileWriter);

      // Builds a loopback entry plus a static eth0 entry; each value follows its keyword on its
      // own line.
      String fileContents= "# This file describes the network interfaces available on your system \n"
          + "# and how to activate them. For more information, see interfaces(5)\n" + "# The loopback network interface\n" + "auto lo\n" + "iface lo inet loopback\n"
          + "# The primary network interface\n" + "auto eth0\n" + "iface eth0 inet static \n" + "address " + ipAddress + "\n" + "netmask " + subnetMask + "\n" + "gateway " + gateway + "\n"
          + "dns-nameservers " + dnsServer + "\n";
      writer.write(fileContents);
      // Closing the BufferedWriter flushes the text to the file.
      writer.close();

    } catch (IOException ioe) {
      // A false result makes dealWithIt skip the networking restart.
      LoggingFW.log(LoggingFW.ERROR, this, "Unable to write to /etc/network/interfaces");
      return false;
    }

    return true;
  }

  /**
   * Removes line breaks so that a value cannot add extra lines to the interfaces file.
   */
  private static String stripLineBreaks(String value) {
    return value == null ? null : value.replaceAll("[\\r\\n]", "");
  }

  /**
   * Shows main config screen.
   *
   */
  private void showConfigPage() {
    request.setAttribute("breadcrumbs", "Admin Console");
    // Set on every settings page render; the main handler never sets it.
    request.setAttribute("showTabs.js", "true");

    // Load data from the properties file
    request.setAttribute("httpPort", AppConfig.getInstance().getIntValue("httpPort", 0) + "");
    // Ports default to 0 when unset and are turned into strings by appending "".
    request.setAttribute("httpPort2", AppConfig.getInstance().getIntValue("httpPort2", 0) + "");
    request.setAttribute("httpPortSSL", AppConfig.getInstance().getIntValue("httpPortSSL", 0) + "");
    request.setAttribute("useUpnp", AppConfig.getInstance().getBooleanValue("useUpnp") ? "checked" : "");
    request.setAttribute("smtpServer", AppConfig.getInstance().getStringValue("smtpServer", ""));
    // The SMTP port defaults to 25 and security to "None" when not configured.
    request.setAttribute("smtpPort", AppConfig.getInstance().getIntValue("smtpPort", 25) + "");
    request.setAttribute("smtpUser", AppConfig.getInstance().getStringValue("smtpUser", ""));
    request.setAttribute("smtpPassword", AppConfig.getInstance().getStringValue("smtpPassword", ""));
    request.setAttribute("smtpSecurity", AppConfig.getInstance().getStringValue("smtpSecurity", "None"));
    request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail", ""));

    // Security options
    request.setAttribute("restrictAdminToLocalhost", com.velronia.sradef.config.SecurityManager.getInstance().getIPRestriction(2).equals("localhost") ? "checked" : "");
    // Unset keys show alertInvalidPassword, blockIP and alertManualPath as checked, and the other
    // flags as unchecked.
    request.setAttribute("alertInvalidPassword", AppConfig.getInstance().getStringValue("alertInvalidPassword", "true").equals("true") ? "checked" : "");
    request.setAttribute("blockIP", AppConfig.getInstance().getStringValue("blockIP", "true").equals("true") ? "checked" : "");
    request.setAttribute("alertManualPath", AppConfig.getInstance().getStringValue("alertManualPath", "true").equals("true") ? "checked" : "");
    request.setAttribute("alertWriteToReadOnly", AppConfig.getInstance().getStringValue("alertWriteToReadOnly", "false").equals("true") ? "checked" : "");
    request.setAttribute("alertReadFromWriteOnly", AppConfig.getInstance().getStringValue("alertReadFromWriteOnly", "false").equals("true") ? "checked" : "");
    request.setAttribute("disableCSRFPrevention", AppConfig.getInstance().getStringValue("disableCSRFPrevention", "false").equals("true") ? "checked" : "");

    // Load configuration for HTTP Proxy if any.
    request.setAttribute("httpProxyHost", AppConfig.getInstance().getStringValue("httpProxyHost", ""));
    // The port is read as a string, so an unset key shows empty rather than 0.
    request.setAttribute("httpProxyPort", AppConfig.getInstance().getStringValue("httpProxyPort", ""));
    // httpProxyPortSSL and httpProxyHostBypass are shown here but no branch of this handler writes
    // them.
    request.setAttribute("httpProxyPortSSL", AppConfig.getInstance().getStringValue("httpProxyPortSSL", ""));
    request.setAttribute("httpProxyHostBypass", AppConfig.getInstance().getStringValue("httpProxyHostBypass", ""));
    request.setAttribute("httpProxyUser", AppConfig.getInstance().getStringValue("httpProxyUser", ""));
    request.setAttribute("httpProxyPassword", AppConfig.getInstance().getStringValue("httpProxyPassword", ""));

    // Calculate if the advanced tab needs to be made visible.
    request.setAttribute("showAdvancedAdmin", com.velronia.sradef.config.SecurityManager.getInstance().getUserCountForALevel(2) > 1 ? "true"
        : "false");

    // Show the proxy tab when a proxy is configured or explicitly requested.
    if (AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 || request.getParameter("showProxy") != null)
      request.setAttribute("showProxyTab", "true");

    // Every save branch ends here, so the page always reflects the values now held in AppConfig.
    dispatchToJsp("ConfigMain.jsp");
  }

  /**
   * Returns a file used as a flag. When present, the admin page shows the
   * screen for switching to a static IP address instead of the main
   * configuration screen.
   * @return File pointer to the flag file. Please note
   * that the file pointing may or may not exist.
   */
  private static File getSwitchFlagFile() {
    // A new File is built on each call, so every check sees whether the flag exists right now.
    return new File(StaticConfig.getInstance().getConfigFolder(), "switchToStaticIP.txt");
  }

}
