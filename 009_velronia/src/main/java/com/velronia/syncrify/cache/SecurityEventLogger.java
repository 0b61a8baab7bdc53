package com.velronia.syncrify.cache;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.access.AccessPolicy;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.ajaxfe.netutil.ActivityLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * This class trakcs security violations such as number of incorrect login attempts and 
 * sends alerts. It is also called to track IP addresses that tried to access the
 * protected paths in the URL. This is a singleton class.
 *
 */
public final class SecurityEventLogger implements AccessPolicy{

	/**
	 * Created lazily without synchronization.
	 */
	private static SecurityEventLogger instance = null;
	
	/**
	 * To conform to java naming standards
	 */
	public static SecurityEventLogger getInstance(){
		if ( instance == null ){
			instance = new SecurityEventLogger();
		}
		return instance;
	}
	
	private SecurityEventLogger(){
		// Registers with the tracker at construction so login results reach this instance.
		LoginAttemptTracker.getInstance().addListener( this );
	}



	
	/**
	 * Checks if the specified event is enabled in the configuration.
	 * Alert types: 0 = INCORRECT_PWD, 1 = IP_BLOCK, 2 = TRICKY_PATH, 3 = WRITE_VIOLATION, 4 = READ_VIOLATION.
	 * @param alertId   int		An integer that represents an alert type
	 * @return			boolean	Returns true of false if the specified alert type is enabled in the configuration. 
	 */
	private static boolean isAlertEnabled( int alertId ){
		
		switch( alertId ){
		case 0:
			// Enabled unless the setting is exactly "false"; a null value would throw here.
			if ( AppConfig.getInstance().getStringValue( "alertInvalidPassword" ).equals( "false" )) return false;
			else {
				return true;
			}
			
		case 1:
			if ( AppConfig.getInstance().getStringValue( "blockIP" ).equals( "false" )) return false;
			else {
				return true;
			}
			
		// These three alerts, unlike the first two, are off unless the setting is true.
		case 2: return AppConfig.getInstance().getBooleanValue( "alertManualPath" );
		case 3: return AppConfig.getInstance().getBooleanValue( "alertWriteToReadOnly" );
		case 4: return AppConfig.getInstance().getBooleanValue( "alertReadFromWriteOnly" );
		}		
		return false;
	}
	
	private static String describeAlertType( int alertId ){
		switch( alertId ){
		case 0: return "INCORRECT_PWD";
		case 1: return "IP_BLOCK";
		case 2: return "TRICKY_PATH";
		case 3: return "WRITE_VIOLATION";
		case 4: return "READ_VIOLATION";
		}
		return "ERROR";
	}
	
	@Override
	public final boolean checkAccess( HttpServletRequest req, String login, int attemptCount ){
		int maxAttemp = AppConfig.getInstance().getIntValue( "maxAuthErrorsAllowed", 5 );
		
		// When the max limit is reached for the first time, we should send an email Alert. 
		// However, if the login attempts continue, we don't want to send email alerts - just 
		// block them quietly.
		if ( attemptCount == maxAttemp ) { 
			sendPolicyAlert( req, 1, "IP Address " + req.getRemoteAddr() + " has been blocked from logging in for the next ten minutes. More than 5 incorrect login attempts were made from this IP address.",  login );
		}
		
		// Blocking applies only while alert type 1 (blockIP) is enabled.
		if ( attemptCount >= maxAttemp && isAlertEnabled( 1 )) return true;
		return false;
	}
	
	/**
	 * Called with the result of every login attempt. Sends an alert when too many consecutive attempts failed
	 * and records the attempt in the activity log.
	 */
	@Override
	public final void recordAccess( HttpServletRequest request, String login, boolean success, int consecutiveAttempt ) {		
		
		LoggingFW.log( LoggingFW.DEBUG, "Alerter", "Login success: " + (success ? "Yes": "No" ));
		
		int maxAllowedBeforeMail = AppConfig.getInstance().getIntValue( "maxAuthErrorsBeforeEmailSent", 4 );
				
		// With the default 4, every failed attempt from the fourth on sends an email.
		if ( !success && consecutiveAttempt >= maxAllowedBeforeMail ){
			LoggingFW.log( LoggingFW.DEBUG, "Alerter", "About to send email alert" );
			sendPolicyAlert( request, 0, "Unsuccessful login attempt was made by " + login, login );
		} 
		
		// Anything other than the Syncrify client is reported as a browser.
		String clientVersion = request.getHeader("user-agent");
		// A missing user-agent header is also reported as a browser.
		if ( clientVersion == null || !clientVersion.startsWith( "SyncrifyClient" )){
			clientVersion = "browser";
		}
		
		if ( success ){
			ActivityLogger.getInstance().logAction( 
					request, 
					1, 
					login + " - Successfully logged in using " + clientVersion);
		}
		else{
			ActivityLogger.getInstance().logAction( 
					request, 
					1, 
					login + " - Failed to log in using " + clientVersion );
		}
		
	}
	
	/**
	 * Sends a policy violation notice to the administrator. This email carries IP address of the client, date time, userid, alert type and the message.
	 * The email is generated from the template in the "Alert.txt" file, which is created with default content if it does not exist.
	 * 
	 * @param req
	 * @param alertType
	 * @param logMessage
	 * @param userID
	 * @return true if the alert type is enabled, false otherwise
	 */
	public final boolean sendPolicyAlert( HttpServletRequest req, int alertType, String logMessage, String userID ) {
		
		LoggingFW.log( LoggingFW.DEBUG, "PolicyViolationAlert", " [" +GenericUtils.padRight( describeAlertType( alertType ), 15, ' ') + "] " + logMessage );

		if ( isAlertEnabled( alertType )){			
			String adminEmail = AppConfig.getInstance().getStringValue( "adminEmail" );
			String subject = "A policy violation occurred in Syncrify";
	
			EmailValidator mailer;
			
			try{
				File tempFile = new File( StaticConfig.getInstance().getConfigFolder() + "Alert.txt" );
				
				// Creates the default template on first use; after that, edits to the file are
				// kept.
				if ( !tempFile.exists()){
					StringBuffer sb = new StringBuffer( 352 );
					sb.append( "A security policy violation has occurred in Syncrify, resulting in this email" ).append( "\r\n" );
					sb.append( "message. Details are printing below." ).append( "\r\n" );
					sb.append( "\r\n" );
					sb.append( "Client's IP Address:             #IPADDRESS#" ).append( "\r\n" );
					sb.append( "Date/Time:                       #DATETIME#" ).append( "\r\n" );
					sb.append( "User Email:                      #USERID#" ).append( "\r\n" );
					sb.append( "Alert Type:                      #ALERT_TYPE#" ).append( "\r\n" );
					sb.append( "Message:                         #MESSAGE#" ).append( "\r\n" );

					GenericUtils.writeString(tempFile, sb.toString());
				}
				
				String body = GenericUtils.readFileUtf8( tempFile );
				
				Hashtable keys = new Hashtable();
				// req may be null, in which case the address is reported as Unknown.
				keys.put( "IPADDRESS", ( req == null ? "Unknown" : req.getRemoteAddr() ));
				keys.put( "DATETIME", GenericUtils.getCurrentDateTimeString() );
				keys.put( "USERID", userID );
				keys.put( "ALERT_TYPE", describeAlertType( alertType ));
				keys.put( "MESSAGE", logMessage );
				
				body = GenericUtils.substituteVariables( body, keys );

				mailer = AbstractPageHandler.getMailer();
				mailer.setPersonalName( "Syncrify Admin");
				mailer.setAdminEmail( adminEmail );
								
				mailer.sendTextMail( adminEmail, "", "", subject, body );

				LoggingFW.log( LoggingFW.DEBUG, "Alerter", "Alert email sent. Subject: " + subject + ", recipients: " + adminEmail );
			}
			catch( FileNotFoundException e ){
				LoggingFW.log( LoggingFW.ERROR, this, e.getMessage());
			}
			catch (IOException e) {
				LoggingFW.log( LoggingFW.ERROR, this, e.getMessage());
			}
			catch( VelroniaException ex ){
				LoggingFW.log( LoggingFW.ERROR, this, ex.getMessage(), ex );
			}
			catch( Exception ex ){
				LoggingFW.log( LoggingFW.ERROR, this, "Unable to generate alert email. " + ex.getMessage() );
			}
			// Returns true when the alert type is enabled, even if sending the mail failed.
			return true;
		}else{
			if ( LoggingFW.isDebugEnabled( "Alerter" )) LoggingFW.log( LoggingFW.DEBUG, "Alerter", "No alert will be send as per configuration. Message: " + logMessage + ", type: " + alertType + ", user id: " + userID );
			return false;
		}
	}

	

}
