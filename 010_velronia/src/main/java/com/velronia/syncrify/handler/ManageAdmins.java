package com.velronia.syncrify.handler;

import com.velronia.sradef.config.SecurityManager;
import com.velronia.syncrify.bean.AdminUserBean;

import java.util.ArrayList;
import java.util.List;

public class ManageAdmins extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		String action = request.getParameter("st");
		
		if (action != null && action.equals("addNew")) {
			String loginId = request.getParameter("uid");
			String pwd = request.getParameter("pwd");
			String ipRestriction = request.getParameter("ip");
			
			if (loginId == null || loginId.trim().length() == 0 || pwd == null || pwd.trim().length() == 0) {
				request.setAttribute("errorMsg", "User and/or password cannot be left blank.");
			} else {
				int level = SecurityManager.getInstance().getUserLevel(loginId);
				// A negative level is taken to mean that the login id is unknown.
				if (level >= 0) {
					request.setAttribute("errorMsg", "User already exists.");
				} else {
					// New users get level 2, the same level that is counted when guarding against
					// deleting the last admin.
					SecurityManager.getInstance().addUser(loginId, pwd, ipRestriction, 2);
					SecurityManager.getInstance().saveConfig();
				}
			}
			showAdmins();			
		} else if (action != null && action.equals("save")) {		
			List params = getParameterNamesStartingWith("v_P_");
			// We got all of the user names. Lets do them one by one
			String userid;
			boolean saveConfig = false;
			for (int i=0; i<params.size(); i++) {
				// Only users with a v_P_ field are visited. Their v_I_ and v_D_ fields are looked
				// up by the same suffix.
				userid = ((String) params.get(i)).substring(4);	// v_P_AdminTwo = Password
				String ipRestriction = request.getParameter("v_I_"+userid);
				String pwd = request.getParameter("v_P_"+userid);
				
				boolean deleteUser = request.getParameter("v_D_"+userid) != null ? true : false;
				
				if (deleteUser) {
					// The count is re-read on every pass, so deleting several admins in one save
					// stops once only one is left.
					int totalAdmins = SecurityManager.getInstance().getUserCountForALevel(2);
					if (totalAdmins > 1) {
						// Delete only if there is more than one admin. Otherwise leave at least one admin
						SecurityManager.getInstance().removeUser(userid);
						saveConfig = true;
					} else {
						// Nothing is saved in this case
						request.setAttribute("errorMsg", "Cannot delete last admin user. You must leave at least on admin user");
						showAdmins();
						return;
					}
					
				} else {
					// We know that v_P_ is present. Lets make sure it is not blank.						
					if (pwd != null && pwd.trim().length() > 0) {
						// The restriction is passed here and then applied again below whenever it
						// is non-null.
						SecurityManager.getInstance().alterPwd(userid, pwd, ipRestriction);
						saveConfig = true;
					}
					// An empty ip field is non-null and is still applied as an empty string.
					if (ipRestriction != null) {
						SecurityManager.getInstance().alterIPRestriction(userid, ipRestriction);
						saveConfig = true;
					}
				}
			}
			
			// Remove duplicate entries before saving
			SecurityManager.getInstance().removeDuplicateUsers();
			if (saveConfig) {
				SecurityManager.getInstance().saveConfig();
			}
			showAdmins();			
		} else {
			showAdmins();
		}
	}
	
	/**
	 * Displays a list of existing user within Syncrify
	 */
	private void showAdmins() {
		String[] allUsers = SecurityManager.getInstance().getAllUsers();
		List list = new ArrayList();
		
		if (allUsers != null) {
			for (int i=0; i<allUsers.length; i++) {				
				AdminUserBean b = new AdminUserBean();
				b.setUserId(allUsers[i]);
				b.setIpRestrictions(SecurityManager.getInstance().getIPRestriction(allUsers[i]));
				list.add(b);
			}
		}
		request.setAttribute("userBeans", list);			
		dispatchToJsp("ManageAdmins.jsp");	

		return;
	}

}
