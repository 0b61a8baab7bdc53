/*
 * Serves the password restore page and emails the stored password to an address that asks for it.
 * Without st=restore, or without an email, the form is shown again. An address for which
 * SecurityManager returns no password gets an error on the same form. Otherwise the email body
 * comes from a template file in the config folder, which is created with default text if it is
 * absent, and the result is shown on a tip page.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public class RestorePassword extends AbstractPageHandler {

  
  @Override
  public boolean handle() {
  	String st = request.getParameter("st");
  	// Any st other than "restore", including none, just shows the form.
  	if ( st == null || !st.equals("restore")) {
  		dispatchToJsp( "PasswordRestore.jsp");
  		return true;
  	}
  	
  	String email = request.getParameter("email");
  	// Only a missing parameter is caught here; an empty string goes on to the password lookup.
  	if ( email == null) {
  		request.setAttribute("errorMessage","Error: You must provide an email address");
  		dispatchToJsp( "PasswordRestore.jsp");
  		return true;
  	}

  	String password = com.velronia.sradef.config.SecurityManager.getInstance().getPassword( email, false );
  	
  	// A null password is the only sign that the address has no account.
  	if ( password == null) {
    	request.setAttribute("errorMessage","Error: The email address you typed is invalid.");
    	dispatchToJsp( "PasswordRestore.jsp");
    	return true;
  	}
  	
  	sendPasswordEmail( email, password );
  	
  	return true;
  }
  
  private void sendPasswordEmail( String email, String password ) {	  
	  String adminEmail = AppConfig.getInstance().getStringValue( "adminEmail" );
	  Hashtable subst = new Hashtable();
	  subst.put( "IPADDRESS", request.getRemoteAddr() );
	  subst.put( "PASSWORD", password );
	  subst.put( "ADMIN", adminEmail );
	  
	  String subj = "Password for Syncrify";
	  // This text stays as the result unless the mail is actually sent, so any caught exception
	  // leaves it on the page.
	  String message = "Unable to send email due to an internal server error.";

	  try {
		  
		  String emailFile = StaticConfig.getInstance().getConfigFolder() + "PasswordRestore.txt";
		  File file = new File( emailFile );
		  // The template is written only when absent. Later requests read the saved file as it
		  // stands, so edits to it take effect.
		  if ( file.exists() == false ) {
			  StringBuffer mf = new StringBuffer( 201 );
			  mf.append( "Dear Syncrify User,\r\n" );
			  mf.append( "We have received a password request from #IPADDRESS#. Your password is:\r\n");
			  mf.append( "\r\n" );
			  mf.append( "#PASSWORD#\r\n" );
			  mf.append( "\r\n" );	
			  mf.append( "If you never submitted a request for password restoration, please contact #ADMIN#.");
			  GenericUtils.writeFile( file, mf.toString() );
		  }
		  
		  String msg = GenericUtils.readFile( new File( emailFile ) );
		  // The subst keys match the #IPADDRESS#, #PASSWORD# and #ADMIN# markers in the default
		  // template.
		  msg = GenericUtils.replaceTokens( msg, subst );
		  
		  EmailValidator ms = getMailer();
		  ms.setPersonalName( "Syncrify" );
		  // The admin address from the config is used as the sender, and the same value fills the
		  // #ADMIN# marker.
		  ms.setFromAddress( adminEmail );
		  ms.sendTextMail( email, "", "", subj, msg );
		  message = "Email has been sent successfully.";
	  } catch (FileNotFoundException e ) {
		  LoggingFW.log( LoggingFW.ERROR, this, e.getMessage() );
	  } catch ( IOException e ) {
		  LoggingFW.log( LoggingFW.ERROR, this, e.getMessage() );
	  } catch ( VelroniaException e ) {
		  LoggingFW.log( LoggingFW.ERROR, this, e.getMessage(), e );
	  }
	  
	  request.setAttribute( "pageContents", message );
	  dispatchToJsp( "TipPage.jsp");
  
  }
  
}
