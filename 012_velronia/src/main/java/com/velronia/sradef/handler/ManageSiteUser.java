package com.velronia.sradef.handler;

import com.velronia.commons.net.mail.SmtpMailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteUserQuery;
import com.velronia.sradef.servlet.base.RequestHandler;
import com.velronia.sradef.util.FilterBuilder;
import com.velronia.sradef.util.SiteResolver;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Displays the list of site users and provides requisite user interface in case
 * top level admin administrator wants to add a new user to the system.
 * 
 *
 */
public class ManageSiteUser extends RequestHandler {

	/**
	 * Displays the Site User configuration form for adding a new site user
	 * 
	 * 
	 */
	private void showUserEditor() {
		
		// page was forwarded from some where. For example, it is
		// posible that the user pressed "add" button but the form
		// validator caught errors and forwarded the request to us.
		// In such case, we have to display the form with the values 
		// provided by the user during the posted request. 
		forwardParams( request, response );
		
		dispatchToJsp( "UserEditorFormHolder.jsp" );
						
	}

	/**
	 * Displays all the site users...
	 * 
	 * Doesn't return anything, does everything on its own.
	 * 
	 */
	private void showSiteUsers() {

		SiteUserQuery siteUserList; 
		
		String siteName;
		
		siteName = SiteResolver.getInstance().getSiteName( request );
		
		siteUserList = new SiteUserQuery( dbConnection ); 
		try {
			siteUserList.select ( FilterBuilder.bySiteName( siteName ) ); 
			siteUserList.next(); 
		} catch (SQLException e) {
			// If the query fails, the page is still shown with the list as it stands.
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
		
		request.setAttribute( "siteUserList", siteUserList );
		dispatchToJsp( "SiteUsers.jsp" );
		
	}
	
	/**
	 * Routes the request to appropriate execution area
	 * 
	 */
	public boolean handle(){
		
		String t;
		
		String userName, password, sid;
		
		boolean bField;
		
		// Get the type from request...
		t = request.getParameter( "st" );		
		
		if( t != null && t.trim().length() != 0 ){
		
			if( t.equals( "adde" ) ){
				
				// Add a new user or update an existing one
				
				userName = request.getParameter( "uid" );
				password = request.getParameter( "pwd" );
				// Only the presence of "owner" matters, not its value, since an unchecked box is
				// not sent.
				bField = request.getParameter( "owner" ) != null ? true : false;
				sid = request.getParameter( "sid" );
				
				// Owners get type 6 and others get type 2. Because 6 has bit 4 set, the modify
				// branch ticks the owner box.
				int nType = 2;

				if( bField )
					nType = 6;
				else
					nType = 2;
				
				StringBuffer errorMessage = new StringBuffer();
				if( userName == null || userName.trim().length() == 0 ){ 
					errorMessage.append( "User's email address cannot be left blank" );
				}
				
				// A blank but non-null name also goes through the address check, so both messages
				// can be appended.
				if( userName != null ){
					
					if( !SmtpMailer.isValidAddress( userName ) ){
						errorMessage.append( "You did not specify a valid email address for the user." );
					}
					
				}
					
				
				if( password == null || password.trim().length() == 0 ){ 
					errorMessage.append( "Password cannot be left blank" );
				}
				
				// On any error the editor is shown again with the submitted values, and nothing is
				// written.
				if( errorMessage.length() > 0 ){
					request.setAttribute( "errorMessage", errorMessage );
					
					showUserEditor();
										
				}else{
				
					// OK, UPDATE THE ADMIN USER INFO ...
					ExSITEADMIN admin = new ExSITEADMIN( dbConnection );					
					String siteName = SiteResolver.getInstance().getSiteName( request );

					// No sid means a new record. An empty site name is stored as null, which marks
					// a user with no site.
					if( sid == null || sid.trim().length() == 0 ){
						admin.setLogonType( nType );
						admin.setCreated( new Timestamp( System.currentTimeMillis() ) );
						admin.setUserId( userName );
						admin.setPassword( password );
						admin.setSiteName( siteName == null || siteName.trim().length() == 0 ? null : siteName );
						admin.insert();
						
					}else {
						try {
							// new Integer throws NumberFormatException for a non-numeric sid, and
							// that is reported as invalid input.
							if( admin.load( new Integer( sid ) ) ){
								
								// The record changes only if its site matches the request's site,
								// ignoring case, or if neither has a site. Otherwise nothing is
								// saved and the list is shown as after a save.
								if( admin.getSiteName() == null ? ( siteName == null || siteName.trim().length() == 0 ) : admin.getSiteName().equalsIgnoreCase( siteName ) ){
									admin.setLogonType( nType );
									admin.setUserId( userName );
									admin.setPassword( password );
									admin.update();
								}
								
							}
						}catch( NumberFormatException nfe ){
							displayError( "Error", "Invalid input" );
							
							return false; // Internal handling......
						} catch (SQLException e) {
							LoggingFW.log( 40000, this, e.getMessage(), e );
							displayInternalServerError();
							return false;
						}
					}
					
					// Everything went well.... so show the users...
					showSiteUsers();
				}
				
			}else if( t.endsWith( "a" ) ){
			
				// OK, add a new user
				showUserEditor();
			}else if( t.endsWith( "m" ) ){
				
				
				// The sid is available in the parameter list.
				// Using the sid, search for the those records.
				// If one record found, populate the form for modification...
				
				try {
				
					sid = request.getParameter( "sid" );
					
					ExSITEADMIN admin;
					admin = new ExSITEADMIN( dbConnection );
					
					// Make sure: (a) sid is a valid number, (b) the site name is correct 
					
					String siteName = SiteResolver.getInstance().getSiteName( request );
					
					// A missing sid also ends in NumberFormatException, because new Integer(null)
					// throws it.
					if( admin.load( new Integer( sid ) ) ){
						// Unlike update and delete, this comparison also requires the case of the
						// site names to match.
						if( admin.getSiteName() == null ? ( siteName == null || siteName.trim().length() == 0 ) : admin.getSiteName().equals( siteName ) ){
							
							int nLogonType = admin.getLogonType();
							
							request.setAttribute( "uid", admin.getUserId() );
							request.setAttribute( "pwd", admin.getPassword() );
							// Bit 4 of the logon type sets the owner checkbox.
							request.setAttribute( "owner", ( nLogonType & 4 ) > 0 ? "checked" : "" );
							request.setAttribute( "sid", sid );
						
							dispatchToJsp( "UserEditorFormHolder.jsp" );
							
						}else {
							displayError( "Error", "Invalid input" );
							LoggingFW.log(40000, this, "Wanted to modify SITEADMIN record but the site name " + siteName + " does not match with the DB Record. SAID = " + sid );
						}
					}
					
				}catch( NumberFormatException nfe ){
					displayError( "Error", "Invalid input" );
				} catch (SQLException e) {
					LoggingFW.log( 40000, this, e.getMessage(), e );
					displayInternalServerError();
				}
			
			} else if( t.endsWith( "d" ) ){
				
				// Ask the user for confirmation...
				
				sid = request.getParameter( "sid" );
				
				// The confirm link carries st=dc. "dc" does not end with "d", so it reaches the
				// delete branch below instead of this one.
				askQuestion( "Are you sure you want to delete this user?", StaticConfig.getInstance().getControllerPath() + "?operation=siteuser&st=dc&sid=" + sid, StaticConfig.getInstance().getControllerPath() + "?operation=siteuser" );
				
			}else if( t.endsWith( "dc" ) ){
				
				// the user has already confirmed, delete 
				
				sid = request.getParameter( "sid" );
				
				String siteName = SiteResolver.getInstance().getSiteName( request );
					
				ExSITEADMIN admin;
				
				try {
					admin = new ExSITEADMIN( dbConnection );
					if( admin.load( new Integer( sid ) ) ){
						// Same site check as the update: a record of another site is left in place
						// and the list is shown.
						if( admin.getSiteName() == null ? ( siteName == null || siteName.trim().length() == 0 ) : admin.getSiteName().equalsIgnoreCase( siteName ) ){
							admin.delete();
						}
					}
				}catch( NumberFormatException nfe ){
					displayError( "Error", "Invalid input" );
					
					return false; // Internal handling......
				} catch (SQLException e) {
					LoggingFW.log( 40000, this, e.getMessage(), e );
					displayInternalServerError();
					
					return false; // Internal handling.... 
				}

				// Process successfully completed. Now show the
				// user the list of site administrators.				
				showSiteUsers();
			}
			
		}else {
			// Okay, the type is missing, display the list of site users
			// Automatically show the User's list
			
			showSiteUsers();
		
		}
		
		return false;
	}

}
