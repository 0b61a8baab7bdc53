/*
 * Serves the advanced configuration page. A request without st=save only renders the form. With
 * st=save, the submitted checkboxes and text fields are read, each is written into AppConfig, and
 * the form is rendered again with a result message. On a server whose DR type is 1 the save is
 * refused before any parameter is read. Every stored key goes through the same set-then-add step,
 * and saveConfig runs only after all keys are written. showAdvancedForm fills the form from the
 * current AppConfig values, so the page shows what is stored rather than what was submitted.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.BackupReporter;
import com.velronia.syncrify.dr.DrBackupManager;

public class AdvancedConfig extends SyncrifyHandler {

    @Override
    protected void dealWithIt() {
        String str = request.getParameter("st");
        // Any st value other than save, including a missing one, only displays the current
        // settings and writes nothing.
        if (str == null || !str.equals("save")){
            showAdvancedForm();
        }else{
            // 1 = DR slave
            if ( DrBackupManager.getInstance().getDrType() == 1){
                // We cannot modify anything
                request.setAttribute("infoMessage", "You cannot modify any configuration when server role is set to DR-Slave");
                showAdvancedForm();
                return;
            }

            String forceClientToUseFolderCache = request.getParameter("forceClientToUseFolderCache");
            // A checkbox parameter is present only when it is ticked, so presence alone decides
            // the value and its content is ignored.
            boolean forceFolderCache = (forceClientToUseFolderCache != null);

            String saveClientBackupLog = request.getParameter("saveClientBackupLog");
            boolean saveBackupLog = (saveClientBackupLog != null);

            String disableServerToClient = request.getParameter("disableServerToClient");
            boolean serverToClientDisabled = (disableServerToClient != null);

            String notifyAdminForNewVer = request.getParameter("notifyAdminForNewVer");
            // Holds only 0 or 1 at this point; it is turned into the value actually stored further
            // down.
            int notifyBuild = (notifyAdminForNewVer == null) ? 0 : 1;

            String ssCache = request.getParameter("ssCacheEnabled");
            boolean ssCacheEnabled = (ssCache != null);

            String emailSenderName = request.getParameter("emailSenderName");
            if ( emailSenderName == null){
                // A missing field falls back to the same default sender name that the form shows
                // when nothing is stored.
                emailSenderName = "Syncrify Backup";
            }
            
            String globalSelFilter = request.getParameter("globalSelFilter");
            if ( globalSelFilter == null){
                globalSelFilter = "";
            }

            try {
                // setConfigValue returns false when the key does not exist yet, and the key is
                // then created with an explicit type, here boolean. Every setting below follows
                // the same pattern.
                if (!AppConfig.getInstance().setConfigValue("forceClientToUseFolderCache", String.valueOf(forceFolderCache) )){
                    AppConfig.getInstance().addConfigValue( "forceClientToUseFolderCache", String.valueOf(forceFolderCache), ConfigHolder.CT_BOOLEAN );
                }

                if (!AppConfig.getInstance().setConfigValue("saveClientBackupLog", String.valueOf(saveBackupLog) )){
                    AppConfig.getInstance().addConfigValue( "saveClientBackupLog", String.valueOf(saveBackupLog), ConfigHolder.CT_BOOLEAN );
                }

                if ( ! AppConfig.getInstance().setConfigValue("disableServerToClient", String.valueOf(serverToClientDisabled) )){
                    AppConfig.getInstance().addConfigValue( "disableServerToClient", String.valueOf(serverToClientDisabled), ConfigHolder.CT_BOOLEAN );
                }

                if ( ! AppConfig.getInstance().setConfigValue("ssCacheEnabled", String.valueOf(ssCacheEnabled) )){
                    AppConfig.getInstance().addConfigValue( "ssCacheEnabled", String.valueOf(ssCacheEnabled), ConfigHolder.CT_BOOLEAN );
                }

                if ( ! AppConfig.getInstance().setConfigValue("adminEmailSender", emailSenderName)){
                    AppConfig.getInstance().addConfigValue("adminEmailSender", emailSenderName, ConfigHolder.CT_STRING);
                }

                if ( ! AppConfig.getInstance().setConfigValue("globalSelFilter", globalSelFilter)){
                    AppConfig.getInstance().addConfigValue("globalSelFilter", globalSelFilter, ConfigHolder.CT_STRING);
                }
                
                // -1 disables the notification, otherwise the current build number is stored
                if ( notifyBuild <= 0 ){
                    // For example, a ticked box gives 1 and stores the running build number, while
                    // an unticked box gives 0 and stores -1.
                    notifyBuild = -1;
                }else{
                    notifyBuild = VersionManager.getInstance().getBuildNumber();
                }
                if ( ! AppConfig.getInstance().setConfigValue("notifyAdminForNewVer", String.valueOf(notifyBuild))){
                    AppConfig.getInstance().addConfigValue("notifyAdminForNewVer", String.valueOf(notifyBuild), ConfigHolder.CT_LONG);
                }

                // Reached only if every set or add above succeeded. An InvalidInputException from
                // any of them skips the remaining keys and this save, and its message is shown
                // instead.
                AppConfig.getInstance().saveConfig();
                request.setAttribute("infoMessage", "Values saved successfully");
            } catch (InvalidInputException e) {                
                LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
                request.setAttribute("infoMessage", "Unable to save values: " + e.getMessage());
            }           

            showAdvancedForm();
        }
    }

    private void showAdvancedForm() {
        // encodeURL can carry the session identifier in the breadcrumb link when cookies are not
        // in use.
        String url = response.encodeURL("app?operation=config");
        StringBuilder sb = new StringBuilder();
        
        sb.append("<a href='").append(url).append("&st=main'>Main Configuration</a> | Advanced Configuration");
        request.setAttribute("breadcrumbs", sb.toString());

        request.setAttribute("clientLogFolder", BackupReporter.getInstance().getClientBackupLogDir().getAbsolutePath());
        // Each checkbox attribute is either the literal checked='checked' or an empty string, so
        // the JSP can insert it directly into the input tag.
        request.setAttribute("forceClientToUseFolderCache",AppConfig.getInstance().getBooleanValue("forceClientToUseFolderCache") ? "checked='checked'":"" );
        request.setAttribute("saveClientBackupLog", AppConfig.getInstance().getBooleanValue("saveClientBackupLog") ? "checked='checked'":"");

        request.setAttribute("emailSenderName", AppConfig.getInstance().getStringValue("adminEmailSender", "Syncrify Backup"));
        request.setAttribute("globalSelFilter", AppConfig.getInstance().getStringValue("GlobalSelFilter",""));

        request.setAttribute("disableServerToClient", AppConfig.getInstance().getBooleanValue("disableServerToClient") ? "checked='checked'":"");
        // A stored -1 leaves the box unchecked, while any value of 0 or more, such as a saved
        // build number, ticks it.
        request.setAttribute("notifyAdminForNewVer", AppConfig.getInstance().getIntValue("NotifyAdminForNewVer", 0) >= 0 ? "checked='checked'":"");
        
        request.setAttribute("ssCacheEnabled", AppConfig.getInstance().getBooleanValue("ssCacheEnabled") ? "checked='checked'":"");

        dispatchToJsp("AdvancedFields.jsp");
    }
 

}
