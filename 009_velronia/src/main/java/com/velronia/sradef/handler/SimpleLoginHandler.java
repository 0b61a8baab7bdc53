/*
 * Authenticates a user from the uid and pwd parameters, or from an encrypted ucode token that
 * carries both. On success it records the attempt, stores the access level and name on the worker,
 * and renews the session. It then redirects to a pending restricted page, a stored or local link,
 * or the default operation. Blocked callers and failed checks are sent back to the login page that
 * suits the client type.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.Base64Codec;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.AuthorizationRegistry;
import com.velronia.sradef.util.LoginAttemptTracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements a login scheme that is used to validate username and
 * password entered by the users.
 * 
 */
public class SimpleLoginHandler extends AbstractPageHandler {
	
	/**
	 * Cipher password for ucode tokens, taken from the login.enc.pwd system property or else a
	 * built-in value; createCode and decodeUserCode must share it, so changing it makes earlier
	 * tokens undecodable.
	 */
	private static final String encryptionPassword = System.getProperty("login.enc.pwd", GenericUtils.shiftCharsForward("WgbdSrbhqsdl`mxR"));
	
	/**
	 * Joins uid, pwd and expiry with eight carets, encrypts the result, then Base64-encodes and
	 * URL-encodes it, and returns "error" if UTF-8 is unsupported. An expiry of -1 gives a token
	 * that decodeUserCode accepts at any time.
	 */
	public static String createCode(String uid, String pwd, long expirationTime) throws VelroniaException{

		String token = uid + "^^^^^^^^" + pwd + "^^^^^^^^" + expirationTime;
		token = FileCipher.encryptString(token, encryptionPassword);
		
		String tmp = "error";
		try {
			tmp = new String(Base64Codec.encode(token.getBytes("UTF-8")));
			tmp = URLEncoder.encode(tmp, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {/* Did not bother */}
		return tmp;
	}
	
	private static boolean decodeUserCode(String userCode, StringBuffer uid, StringBuffer pwd){
		
		if (userCode == null || userCode.isEmpty())
			return false;
		
		try{
			// Reverses createCode: Base64-decode, then decrypt; getParameter has already undone
			// the URL encoding.
			userCode = new String(Base64Codec.decode(userCode.toCharArray()), "UTF-8");
			userCode = FileCipher.decryptString(userCode, encryptionPassword);
			
			com.velronia.commons.util.TokenList tokenList = new com.velronia.commons.util.TokenList(userCode, "^^^^^^^^");
			if (tokenList.size() != 3)
				return false;
			
			long expiry = Long.parseLong(tokenList.getToken(2));
			// Accepts a positive expiry that is still later than the current time in milliseconds,
			// or exactly -1; zero, other negatives and past times are rejected.
			if ((expiry > 0 && expiry > System.currentTimeMillis()) || expiry == -1){
				uid.append(tokenList.getToken(0));
				pwd.append(tokenList.getToken(1));
				return true;
			}
			return false;
		}
		catch(Exception e){
			LoggingFW.log(LoggingFW.DEBUG, "LoginHandler",e.getMessage());
			return false;
		}
	}

	/**
	 * Copies every attribute aside, invalidates the session, then writes the attributes into the
	 * new session that getSession() creates, so the session id changes while its contents carry
	 * over.
	 */
	private void renewSession(){
		
		Enumeration list = request.getSession().getAttributeNames();
		Hashtable attributes = new Hashtable();
		
		String str;
		while (list.hasMoreElements()){
			str = (String)list.nextElement();
			attributes.put(str, request.getSession().getAttribute(str));
			LoggingFW.log(LoggingFW.DEBUG, this, "Old attribute: " + str);
		}

		request.getSession().invalidate();
		
		list = attributes.keys();
		while (list.hasMoreElements()){
			str = (String)list.nextElement();
			request.getSession().setAttribute(str, attributes.get(str));
			LoggingFW.log(LoggingFW.DEBUG, this, "New attribute: " + str);
		}
		
	}
	
	private static boolean isLocalLink(String link){
		String path = link.trim().replace('\\', '/');
		// Rejects protocol-relative links starting with // and any link with a scheme, meaning a
		// colon before the first /, ? or #; "javascript:..." fails, "/app?x=1" passes, and
		// backslashes count as slashes.
		return !path.startsWith("//") && !path.matches("(?s)[^/?#]*:.*");
	}

	private void showLoginPage(){
		if (worker.isMobileClient(request))
			dispatchToJsp("ipLogin.jsp");
		else
			dispatchToJsp("Login.jsp");
	}

	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	public boolean handle(){
		
		String uid  = request.getParameter("uid");
		String pwd  = request.getParameter("pwd");
        String controllerPath = StaticConfig.getInstance().getControllerPath();

        String userCode = null;
        boolean initialPwdSet = false;
        
        // The token is used only when neither uid nor pwd was sent; a token that fails to decode
        // leaves both null, which falls into the error below.
        if ((userCode = request.getParameter("ucode")) != null && uid == null && pwd == null){
    			StringBuffer uidBuffer = new StringBuffer();
    			StringBuffer pwdBuffer = new StringBuffer();
    			if (decodeUserCode(userCode, uidBuffer, pwdBuffer)){
    				uid = uidBuffer.toString();
    				pwd = pwdBuffer.toString();
    			}
        }
        
        if (uid == null || pwd == null || uid.trim().length() == 0){
			request.setAttribute("errorMessage", "Invalid user id or password. Please try again...");
			showLoginPage();
			return true;
		}
		
		if (LoggingFW.isDebugEnabled("LOGIN_WATCHER"))
			LoggingFW.log(LoggingFW.DEBUG, "LOGIN_WATCHER", "IP: [" + request.getRemoteAddr() + "], UID: [" + uid + "], PWD: [****]");

		// Unless blank passwords are allowed, a blank entry is replaced by a random one, so it is
		// never checked as typed.
		if (pwd.trim().length() == 0 && AppConfig.getInstance().getBooleanValue("allowBlankPasswords") == false)
			pwd = GenericUtils.randomAlphanumeric(10);
			
		// A true result later sends the user to the change password form for admin instead of the
		// normal redirect.
		initialPwdSet = com.velronia.sradef.config.SecurityManager.getInstance().initializeSecurity("admin", "letmein", false);

		// Make sure that the IP address is allowed to login and that
		// there hasn't been too many failed attempts
		if (LoginAttemptTracker.getInstance().isBlocked(request, uid, pwd)){
			request.setAttribute("errorMessage", "Your IP address has been temporarily blocked due to too many failed login attempts. Please contact the system administrator for details.");
			showLoginPage();
			return true;
		}
		
		int uidIndex = -1;
		
		// checkUser returns -1 on failure; any other value becomes the worker's access level.
		if ((uidIndex = com.velronia.sradef.config.SecurityManager.getInstance().checkUser(uid, pwd, request)) == -1){
			
			// Record this failed attempt....
			LoginAttemptTracker.getInstance().recordAttempt(request, uid, pwd, false);
			request.setAttribute("errorMessage", "Invalid user id or password. Please try again...");
			showLoginPage();
			return true;
		}
		
		LoginAttemptTracker.getInstance().recordAttempt(request, uid, pwd, true);
		
		worker.setAccessLevel(uidIndex);
		worker.setUserName(uid);

		// 1. Invalidate the old session and create a new one.
		renewSession();

        if (initialPwdSet == true){
        	request.setAttribute("userid", "admin");
    		dispatchToJsp("ChangePassword.jsp");
    		return true;
        }
        
		worker.isMobileClient(request);	
		
		// Let's see if the user is attempting to access a restricted page
		if (AuthorizationRegistry.getInstance().handle(worker, request, response) == true)
			return true;
		
		
		String nextLink = null;
		// A nextLink stored in the session wins. Otherwise nl is used only if isLocalLink accepts
		// it, and failing that the defaultOperation setting is used, with "0" as the fallback.
		if ((nextLink = (String) request.getSession().getAttribute("nextLink")) == null){
			
			if ((nextLink = request.getParameter("nl")) == null || !isLocalLink(nextLink))
				nextLink = controllerPath + "?operation=" + AppConfig.getInstance().getStringValue("defaultOperation", "0");
		}
		
		try {
			response.sendRedirect(nextLink);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.WARN, this, e.getMessage());
		}
		
		return true;
	}

}
