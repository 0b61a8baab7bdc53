/*
 * Handles the disaster recovery settings page. st=save stores the server role and may register one
 * new backup server, st=r removes a backup server by list index, and any other status only shows
 * the page. Changes go into AppConfig, which is saved before DisasterRecoveryManager reloads its
 * settings. Each branch ends in showDrConfig, which fills request attributes for DRConfig.jsp.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.EditionHelper;
import com.velronia.syncrify.dr.DisasterRecoveryManager;

import java.util.List;

/**
 * Configures the disaster recovery role of this server and the list of backup servers.
 */
public class DRServerConfig  extends SyncrifyHandler {

	protected void dealWithIt() {
    	
    	String status = this.request.getParameter("st");
    	if (status != null && status.equals("save")) {
        	String serverRole = this.request.getParameter("drType");
        	// Without drType nothing is saved, so a save request that only adds a server has no
        	// effect.
        	if (serverRole == null) {
        		// a change isn't being made to server roles
        		this.showDrConfig();
        		return;
        	}
        	// Role 2 is allowed only with full features or an edition number of 2 or higher.
        	// Otherwise an error message is set and nothing is saved.
        	if (serverRole.equals("2")) {
        		EditionHelper editionHelper = new EditionHelper();
        		if (editionHelper.hasFullFeatures() || editionHelper.getEditionNumber() >= 2) {
        			// that's okay
        		} else {
        			// err out
        			request.setAttribute("errorMessage", "Unable to change server role. This operation is only permitted in the Professional edition");
            		this.showDrConfig();
            		return;
        		}
        	}
        	String aNewServer = this.request.getParameter("aNewServer");
        	String newServerAdded = null;
			try {
	        	
				// A false return from setConfigValue leads to adding the key instead. The
				// slaveServers writes below use the same pattern.
				if (AppConfig.getInstance().setConfigValue("drType", serverRole) == false) AppConfig.getInstance().addConfigValue("drType", serverRole, (short) 2);

	        	if (aNewServer != null && aNewServer.trim().length() > 0) {
	        		// we have a new server coming back
	        		aNewServer = aNewServer.toLowerCase();
	        		
	        		int result; 
	        		// Only result 1 accepts the server. Any other code becomes an errorMessage and
	        		// leaves the stored list unchanged, but the role is still saved.
	        		if ((result = DisasterRecoveryManager.getInstance().registerBackupServer(aNewServer)) == 1) {
	        			// the new server has been accepted. now, append this value to the existing list and save the properties
	        			List<String> newList = DisasterRecoveryManager.getInstance().getSlaveServers();
	        			// A server already listed is not appended again, and newServerAdded stays
	        			// null. For example, adding b to [a] stores a,b, while adding a stores a.
	        			if (newList.contains(aNewServer) == false) {
	        				newList.add(aNewServer);
	        				newServerAdded = aNewServer;
	        			}
	        			String csvList = FormatUtil.join(newList, ",");
	    	        	if (AppConfig.getInstance().setConfigValue("slaveServers", csvList) == false) AppConfig.getInstance().addConfigValue("slaveServers", csvList, (short) 1);
	        		} else {
	        			String reason = null;
	        			switch (result) {
	        				case -1: reason = "Invalid response from the server. Ensure the server is up and running."; break;
	        				case -2: reason = "Generic network error"; break;
	        				case 0: reason = "Backup role is not enabled on the server. Ensure DR role is set to backup on the remote server."; break;
	        				case 3: reason = "Timezones do not match between the two servers. Configure the machine to use the same value for timezones."; break;
	        				case 2: reason = "Remote server is NOT running on a similar operating system."; break;
	        				default:                         reason = "Unknown error";
	        			}

	        			request.setAttribute("errorMessage", "Unable to add a backup server. " + reason);
	        		}
	        		
	        	}
	        	
	        	// This save and the reload after it are inside the try, so an
	        	// InvalidInputException from storing a value skips both and only logs the message.
	        	AppConfig.getInstance().saveConfig();

	        	// update static members
	        	DisasterRecoveryManager.getInstance().reloadConfig();
	        	// once the property file has been updated, notify the newly added server, if any.
		      	if (newServerAdded != null) {
		      		// Notification comes last, so the new server is contacted only after the saved
		      		// list and the reloaded manager both include it.
		      		DisasterRecoveryManager.getInstance().notifyNewServer(newServerAdded);
		      	}
	        	
	        	
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}

        	
        	this.showDrConfig();

    	} else if (status != null && status.equals("r")) {
        	// i is an index into the current backup list. An index at or beyond the list size
        	// leaves the configuration untouched.
        	int serverToRemove = Integer.parseInt(this.request.getParameter("i"));
        	
        	List<String> slaves = DisasterRecoveryManager.getInstance().getSlaveServers();
        	if (serverToRemove < slaves.size()) {
        		slaves.remove(serverToRemove);
        		// The remaining servers are written back as one comma-separated value; for
        		// example, [a, b, c] with i=1 becomes a,c.
        		String csvList = FormatUtil.join(slaves, ",");
	        	try {
		        	if (AppConfig.getInstance().setConfigValue("slaveServers", csvList) == false) AppConfig.getInstance().addConfigValue("slaveServers", csvList, (short) 1);
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, e.getMessage());
				}
	        	AppConfig.getInstance().saveConfig();
        	}
        	
        	this.showDrConfig();
    		
    	} else {

    		this.showDrConfig();
    		
    	}
    	
	}


	/**
	 * Roles 0, 1 and 2 set drDisabled, drSlave and drMaster to checked, respectively. Any other
	 * role leaves all three blank.
	 */
	private void showDrConfig() {

        int serverRole = DisasterRecoveryManager.getInstance().getServerRole();
		List<String> slaves = DisasterRecoveryManager.getInstance().getSlaveServers();
        
    	request.setAttribute("drDisabled", serverRole == 0 ?  "checked='checked'" : "");
    	request.setAttribute("drSlave",    serverRole == 1 ?  "checked='checked'" : "");
    	request.setAttribute("drMaster",   serverRole == 2 ? "checked='checked'" : "");
		request.setAttribute("slaveList",  slaves);

        dispatchToJsp("DRConfig.jsp");

	}


}
