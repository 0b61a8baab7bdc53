package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexSearchParam;
import com.velronia.commons.util.regex.RegexMatchBounds;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.core.SecurityAlerter;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

/**
 * Handles the request regarding the Profile XML.<br><br>
 * 
 *	This handler accepts the fallowing query parameters:<br><br>
 *
 *<ul>	
 *	<li>fileName (Required): The profile file name including its extension<br></li>
 *	<li>uid (Required): The user id<br></li>
 *	<li>pwd (Required): The password</li>
 *	<li>4res (Optional): When "true" and the profile file does not exist, the XML<br>
 *	is built from the contents of the profile folder</li>
 *</ul>
 * <br>
 * If all the required parameters are present, the handler attemps to fetch the <br>
 * the appropriate profile file fron the repository, for the specified profile <br>
 * for the current user.<br>
 * 
 */

public class FetchProfileXml extends AbstractPageHandler {

	public FetchProfileXml() {
	}
	
	@Override
	public boolean handle() {

		// First extract the query parameters
		String userId =   request.getParameter("uid");
		String password = request.getParameter("pwd");
		String fileName = request.getParameter("fileName");
		boolean forResock = ( request.getParameter("4res") != null && request.getParameter("4res").equals("true") ) ? true : false;
		
		
		// A placeholder keeps a missing password from reaching the tracker and user lookup as
		// null.
		if ( password == null ) {
			password = "SomeInvalidValue";
		}
		
		if ( LoginAttemptTracker.getInstance().isBlocked(request, userId,  password ) ) {
			LoggingFW.log ( LoggingFW.WARN, this, "User: " + userId + " is blocked from fetching profile XML due to several incorrect login attempts." );
			// "001" is returned both when blocked and when the login fails, so the client cannot
			// tell the two apart.
			displayText( "001" );
			return true;
		}
		
		DefaultUserHolder uh = null;

		UserManager url = UserManagerFactory.getInstance().createUserManager();
		if ( ( uh = url.fetchUserHolder(userId, password) ) == null ) {
			// User does not exist...
			displayText( "001" );
			LoginAttemptTracker.getInstance().recordAttempt( request, userId, password, false );
			return true;
		}
		
		
		// fileName is not null-checked; a request without it throws here after a successful login.
		boolean isXmlOrProfile = ( ( fileName.endsWith( ClientProfile.profileNameExt ) ) ||  ( fileName.endsWith( ClientProfile.syncriboxNameExt ) ) );
		
		
		// Names with a path separator are refused so only a file directly in the user's repository
		// folder can be read.
		if ( fileName.indexOf( '/' ) < 0 && fileName.indexOf( '\\' ) < 0  && isXmlOrProfile == true ) {

			// The suffix is cut using TYPE_DEFAULT's length even when the name ends in TYPE_OTHER,
			// so both types are assumed to have equal-length suffixes.
			String profileName = fileName.substring( 0, fileName.length() - ClientProfile.profileNameExt.length() );
			File f = new File( uh.getFullRepositoryPath(), fileName );
			LoggingFW.log(LoggingFW.DEBUG, "FetchProfileXml", "Saving profile file to: " + f.getAbsolutePath() );
			if ( f.exists() ) {
				
				try {
					String originalXml = FormatUtil.readFile( f, "UTF-8");
					String encoding = originalXml;
					// Look for the encoding declared in the XML
					RegexSearchParam[] params = new RegexSearchParam[ 1 ];
					RegexMatchBounds regxSearcher = new RegexMatchBounds();
					params[ 0 ] = new RegexSearchParam();
					params[ 0 ].setGroupNumber( 2 );
					params[ 0 ].setInstanceNumber( 1 );
					params[ 0 ].setRegexString( "encoding=\"(([^\"]*))\"" );
					encoding = RegexUtil.extractWithParams( originalXml, params, regxSearcher );
					
					// A negative match index means no encoding clause, and the text is then sent
					// without an explicit charset.
					if ( regxSearcher.getStart() < 0 ) {
						// Not found
						encoding = "";
					}
					
					if ( encoding == null || encoding.length() <= 0 ) {
						displayXML( originalXml );
						return true;
					}
					
					// There is definitely an encoding clause, so send it as bytes with
					// correct encoding
					displayXML( originalXml, encoding );
				} catch ( Throwable t ) {
					LoggingFW.log( LoggingFW.ERROR, this, "Unable to fetch profile data from " + f.getAbsolutePath() + ". Error: " + t.getMessage() );
					displayText( "002" );
				}
			} else {
				
				// The profile file does not exist, so look for the profile folder
				
				File ppf = uh.getProfileFolder(profileName);
				
				// The folder-built XML is sent only when 4res=true; otherwise a missing profile
				// file answers "003".
				if ( forResock && ppf != null ) {
					// Building the profile XML from scratch
					displayXML( buildFolderXml( ppf ) );
				} else {
					displayText( "003" );
				}
			}
		} else {
			displayText( "003" );
			SecurityAlerter.getInstance().sendPolicyViolationAlert(request, 2, "User " + uh.getFullName() + " (" + userId + ") tried sending a manual HTTP request in an attempt to download a file that he/she should not have done. File name = " + fileName, userId );
		}
		return true;
	}
	
	private static String buildFolderXml( File profileFolder ) {
		ClientProfile pr = new ClientProfile( null );
		File[] files = null;
		if ( ( files = profileFolder.listFiles() ) != null ) {
			for ( int i = 0; i < files.length; i ++ ) {
				BackupJob fn = null;
				if ( files[ i ].isDirectory() ) {
					fn = new BackupJob( files[ i].getName(), files[ i ].getName(), "");
				} else {
					fn = new BackupJob( files[ i ].getName(), "", "" );
				}
				pr.getIncludedObjects().add( fn );
			}
		}
		
		// The profile is saved under a random name only long enough to read its XML and is deleted
		// right after.
		String signature = FormatUtil.randomString( 10 );
		pr.setProfileName( signature );
		pr.save( false );
		String xml = pr.readProfileXml();
		ClientProfile.deleteProfile(signature);
		return xml;
	}
}
