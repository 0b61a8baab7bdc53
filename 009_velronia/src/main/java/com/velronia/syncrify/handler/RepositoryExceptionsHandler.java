/*
 * Manages repository exception rules, which tie a user's backup profile to a separate absolute
 * folder. The st parameter picks the task. With "save" it checks that the user exists, that no
 * rule already uses the path and that the path is absolute, creates the folder if needed and adds
 * the rule. With "remove" it deletes by id; anything else, or no st, just lists the rules. Every
 * route ends by forwarding the current rule list to the same JSP.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.bean.RepositoryPathExceptionBean;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.List;

public class RepositoryExceptionsHandler extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		/* Figure out who is authorizing us and what to do next */
		String task = null;
		// st is read once here and reused for each comparison.
		if( (task = request.getParameter("st")) != null) {
			
			if(task.equals("save")) {
				String userEmail = request.getParameter("loginEmail");
				String profileName = request.getParameter("profileName");
				String path = request.getParameter("path");

				// validate user id
				UserManager usersManager = UserManagerFactory.getInstance().createUserManager();
				// A null password is passed, so only the login's existence is checked.
				DefaultUserHolder userHolder = usersManager.fetchUserHolder(userEmail, null);
				if(userHolder == null) {
					request.setAttribute("infoMessage", "<li>No matching user found for '" + escapeHtml(userEmail) + ".</li>");
				} else {
					
					// validate if we already have the same path
					List list = RepositoryExceptions.getInstance().getAllExceptions();
					boolean validatePassed = true;
					// A path may belong to only one rule across all users; the comparison ignores
					// case.
					for(int i = 0; i < list.size(); i++) {
						RepositoryPathExceptionBean rec = (RepositoryPathExceptionBean) list.get(i);
						if(rec.getPath().equalsIgnoreCase(path)) {
							validatePassed = false;
							request.setAttribute("infoMessage", "<li>An exception rule already exists for the given path. You cannot have multiple profiles referring to the same path.</li>");
							break;
						}
					}
					if(validatePassed) {
						File newPath = new File(path);
						// Relative paths are rejected before anything is created on disk.
						if(!newPath.isAbsolute()) {
							request.setAttribute("infoMessage", "<li>You must specify an absolute path. Could not add the exception rule.</li>");
						} else {
							if(!newPath.exists()) {
								// Creates missing parent folders too. The rule is still added
								// below whether or not the creation worked.
								if(newPath.mkdirs()) {
									request.setAttribute("infoMessage", "Path did not exist. Have been created.");
								} else {
									request.setAttribute("infoMessage", "<li>Unable to create path: " + escapeHtml(path) + "</li>");
								}
							} 
							
							
							boolean success = RepositoryExceptions.getInstance().addException(userEmail, profileName, path);
							if(!success) {
								// This replaces any earlier infoMessage from the folder creation.
								request.setAttribute("infoMessage", "Unable to save repository path. Refer to Syncrify.log for details");
							}
						}
					}
				}
				showExceptions();
				
			
			} else if(task.equals("remove")) {
				removeException();
			} else {
				showExceptions();
			}
		} else {
			showExceptions();
		}
	}

	
	
	private void showExceptions() {
		// encodeURL keeps the session in the link for clients without cookies.
		String targetUrl = response.encodeURL("app?operation=manageUsers");
		request.setAttribute("breadcrumbs", 
				"<a href='app'>Home</a>" +
				" | " +
				"<a href='" + targetUrl + "'>User Management</a>" +
				" | Repository Exceptions");
		
		
		request.setAttribute("exceptionList", RepositoryExceptions.getInstance().getAllExceptions());
		dispatchToJsp("RepositoryExceptions.jsp");
	}
	
	
	
	/**
	 * Called when user is trying to remove a repository.
	 */
	private void removeException() {
		// The id is the rule's hash code as text; a missing or non-numeric id throws
		// NumberFormatException out of this method.
		int hashCode = Integer.parseInt(request.getParameter("id"));
		List list = RepositoryExceptions.getInstance().getAllExceptions();
		
		for(int i = 0; i < list.size(); i++) {
			RepositoryPathExceptionBean parmRec = (RepositoryPathExceptionBean) list.get(i);
			// Every rule whose hash code matches is removed by its login and profile name.
			if(parmRec.getHashCode() == hashCode)  {
				RepositoryExceptions.getInstance().removeException(parmRec.getLoginEmail(), parmRec.getProfileName());
			}
		}
		
		this.showExceptions();
	}
	
	
	// Escapes characters that have a meaning in HTML, so request values can be shown in messages
	private static String escapeHtml(String text) {
		// Null stays null so callers can pass request values straight in.
		if(text == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Only these five characters are replaced; for example a<b'c becomes a&lt;b&#39;c.
			switch(ch) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}
	
}
