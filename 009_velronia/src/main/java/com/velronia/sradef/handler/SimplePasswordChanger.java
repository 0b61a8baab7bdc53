package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.PasswordPolicy;

import java.io.IOException;

/**
 * Changes the password of the logged-in user taken from worker, never a posted user id.
 */
public class SimplePasswordChanger extends AbstractPageHandler {

  /**
   * Process the password change request from the user. The fields are verified
   * to ensure correctness.
   * 
   * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
   * @return true
   *
   */
  public boolean handle(){

    String existingPwd = null;
    String newPwd = null;
    String newPwd2 = null;
    String strUid = worker.getUserName();

    existingPwd = request.getParameter("existingPwd");
    newPwd      = request.getParameter("newPwd");
    newPwd2     = request.getParameter("newPwd2");
    
    // If request is to display change password form....
    if (existingPwd == null && newPwd == null && newPwd2 == null){
    	// With none of the three fields posted, this is a request for the blank form.
    	request.setAttribute("userid", strUid);
    	dispatchToJsp("ChangePassword.jsp");
    	return true;
    }
    
    
    // strUid is null when nobody is logged in; partly filled forms also land here.
    if (strUid == null || existingPwd == null || newPwd == null || newPwd2 == null){
      request.setAttribute("errorMessage", "Missing arguments");
      request.setAttribute("userid", strUid);
      dispatchToJsp("ChangePassword.jsp");
      return true;
    }

    if (!newPwd.equals(newPwd2)){
      request.setAttribute("userid", strUid);
      request.setAttribute("errorMessage", "The new passwords you typed does not match with each other.");
      dispatchToJsp("ChangePassword.jsp");
      return true;
    }

    // The existing password is verified before the policy check; no request is passed.
    if (com.velronia.sradef.config.SecurityManager.getInstance().checkUser(strUid, existingPwd, null) < 0){
      request.setAttribute("userid", strUid);
      request.setAttribute("errorMessage", "Your existing password is incorrect. Please try again.");
      dispatchToJsp("ChangePassword.jsp");
      return true;
    }

    // Confirm new password meets policy requirements
    PasswordPolicy pp = new PasswordPolicy();
    String msg = null;
    // validatePassword returns null when acceptable, otherwise a reason that is appended to the
    // message.
    if ((msg = pp.validatePassword(newPwd)) != null ){
      request.setAttribute("userid", strUid);
      request.setAttribute("errorMessage", "Your password does not comply with company policies. " + msg);
      dispatchToJsp("ChangePassword.jsp");
      return true;
    }

    // Looks like everything is fine, let's set the password.
    com.velronia.sradef.config.SecurityManager.getInstance().alterPwd(strUid, newPwd, null);
    
    // Let's save the changes..
    com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
    
    
    
    // See if the user was interrupted, if yes, redirect to the original 
    // page otherwise display a success message
    if ((msg = (String)request.getSession().getAttribute("nextLink")) != null){
      // Sends the user back to the page they were heading to before being interrupted.
      try{
        response.sendRedirect(msg);
      }
      catch(IOException ioe){
        LoggingFW.log(LoggingFW.ERROR, this, ioe.getMessage());
        displayInternalServerError();
      }
      // Cleared even when the redirect failed, so a stored link is used only once.
      request.getSession().removeAttribute("nextLink"); 
    }
    else{
      displayError("Success", "Password has been successfully updated"); 
    }
    return true;

  }
}
