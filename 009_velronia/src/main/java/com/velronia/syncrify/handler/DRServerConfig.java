/*
 * Manages the disaster-recovery role and the list of backup servers. Without st=save, st=r removes
 * one listed server by index, and any other request just shows the form. With st=save, the chosen
 * role is stored and an optional new server is validated by DrBackupManager and appended. The
 * configuration is then saved, server files are backed up, and a full backup is started to a newly
 * added server. Both paths write the list to the slaveServers key as one comma-joined string and
 * finish by rendering the form through showDrForm.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.dr.DrBackupManager;

import java.util.List;

public class DRServerConfig extends SyncrifyHandler {
    @Override
    protected void dealWithIt() {
        String str = request.getParameter("st");
        if (str == null || !str.equals("save")){
	        if (str != null && str.equals("r")){
	            
	            // Remove the slave server at index i
	            int index = Integer.parseInt(request.getParameter("i"));
	            List list = DrBackupManager.getInstance().getSlaveServers();
	            if (index < list.size()){
	                list.remove(index);
	                
	                // Save the list in the config
	                String newList = GenericUtils.joinList(list, ",");
	                
	                try {
		                if ( ! AppConfig.getInstance().setConfigValue("slaveServers", newList) ){
		                    AppConfig.getInstance().addConfigValue("slaveServers", newList, ConfigHolder.CT_STRING);
		                }	                
	                } catch (InvalidInputException e) {                
	                    LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
	                }           

	                // Placed outside the try, so the config is saved even when the set or add was
	                // rejected and only logged.
	                AppConfig.getInstance().saveConfig();
	            }
		        showDrForm();
		        return;
	        }else{
	        	showDrForm();
	        	return;
	        }
        }else{
            String drType = request.getParameter("drType");
            // A save request without a role leaves everything as it is.
            if ( drType == null){
                // Nothing to save
                showDrForm();
                return;
            }

            if (drType.equals("2")){
	            LicenseChecker licensChecker = new LicenseChecker();
	            // The master role, 2, is allowed while a trial is active or when the license
	            // status is 2 or more. Otherwise the request stops with an error and nothing is
	            // stored.
	            if ( !licensChecker.isTrialActive() ){
		            int status = licensChecker.getStatus(); 
		            if ( status < 2){
		                request.setAttribute("errorMessage", "Unable to change server role. This operation is only permitted in the Professional edition");
		                showDrForm();
		                return;
		            }            		            
	            }
            }
            
            String aNewServer = request.getParameter("aNewServer");
            

            String addedServer = null;

            try {
                // drType: 0 = disabled, 1 = slave, 2 = master
                if ( ! AppConfig.getInstance().setConfigValue("drType", drType) ){
                    AppConfig.getInstance().addConfigValue("drType", drType, ConfigHolder.CT_LONG);
                }

                if ( aNewServer != null && aNewServer.trim().length() >  0){
                    // If a new server is being added, we ask the DR manager to validate that server.
                    
                    aNewServer = aNewServer.toLowerCase();
                    int vStatus = DrBackupManager.getInstance().validateSlave(aNewServer);
                    if ( vStatus == 1){
                        String newList;
                        List list = DrBackupManager.getInstance().getSlaveServers();
                        // addedServer is set only for a server not already listed, so re-adding a
                        // known server rewrites the list but starts no full backup.
                        if ( list.contains(aNewServer) == false){
                            list.add(aNewServer);
                            addedServer = aNewServer;
                        }
                        
                        // Save the list in the config
                        newList = GenericUtils.joinList(list, ",");
                        
                        if ( ! AppConfig.getInstance().setConfigValue("slaveServers", newList) ){
                            AppConfig.getInstance().addConfigValue("slaveServers", newList, ConfigHolder.CT_STRING);
                        }
                    }else{
                        String errMessage;
                        // Any code other than 1 becomes an error message; codes not listed here
                        // read as Unknown error.
                        switch (vStatus) {
                            case -2:
                                errMessage = "Generic network error";
                                break;                                
                            case -1:
                                errMessage = "Invalid response from the server. Ensure the server is up and running.";
                                break;
                            case 0:
                                errMessage = "Backup role is not enabled on the server. Ensure DR role is set to backup on the remote server.";
                                break;
                            case 2:
                                errMessage = "Remote server is NOT running on a similar operating system.";
                                break;
                            case 3:
                                errMessage = "Timezones do not match between the two servers. Configure the machine to use the same value for timezones.";
                                break;                                
                            default:
                                errMessage = "Unknown error";
                        }
                        request.setAttribute("errorMessage", "Unable to add a backup server. " + errMessage);
                    }
                }
                
                // Whatever has to be saved is saved here.
                AppConfig.getInstance().saveConfig();
                // These steps run on every save that got past the role checks, even when adding a
                // server failed. An InvalidInputException above skips them all and only logs the
                // message.
                DrBackupManager.getInstance().backupServerFiles();
                
                // Start a full backup to the newly added server
                if ( addedServer != null){
                    DrBackupManager.getInstance().startFullBackup(addedServer);
                }
                
            } catch (InvalidInputException e) {                
                LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
            }           
            showDrForm();
        }
    }

    private void showDrForm() {
        int drType = DrBackupManager.getInstance().getDrType();
        List list = DrBackupManager.getInstance().getSlaveServers();

        // Each role is marked checked='checked' or left empty
        request.setAttribute("drDisabled", drType == 0 ? "checked='checked'":"");
        request.setAttribute("drSlave", drType == 1 ? "checked='checked'":"");
        request.setAttribute("drMaster", drType == 2 ? "checked='checked'":"");
        // The JSP receives the list object itself, not the comma-joined string.
        request.setAttribute("slaveList", list);

        dispatchToJsp("DRConfig.jsp");
    }
}
