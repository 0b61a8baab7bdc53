/*
 * Builds the report pages: the access log for one user, logs collected over recent days, active
 * users with no recent connection, error files, and the report settings form. dealWithIt picks one
 * view from request flags. Users with an access level above 1 can pick any of these, and other
 * users see only their own log or error files. Each view sets request attributes and then hands
 * them to a JSP. The missing-users view and the on-demand email both use DailyReportJob over files
 * from ReportManager.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.AccessLogReader;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.syncrify.bean.AccessLogHolderBean;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.core.DailyReportJob;
import com.velronia.syncrify.core.ReportManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A handler class for performing various report related operations.
 *
 */
public class Reporter extends SyncrifyHandler {

  @Override
  protected void dealWithIt() {
    String currentUser = request.getParameter( "uid" );
    // Set the location bar
    request.setAttribute( "breadcrumbs", "<a href='app'>Home</a> | <a href='app?operation=reports'>Reports</a>" );

    // Only access levels above 1 may switch views; level 1 and below can only reach showErrors or
    // their own log, whatever flags they send.
    if (worker.getAccessLevel() > 1 ) {

      // Report by date
      if (request.getParameter( "drbd" ) != null && request.getParameter( "drbd" ).equals( "1" ) ) {
        showReportByDate();
        return;
      } else if ( request.getParameter( "drbu" ) != null && request.getParameter( "drbu" ).equals( "1")) {
        // Display user selection box
        request.setAttribute( "allowSwitching", "true" );

        // Build an HTML fragment that contains <option> elements
        String firstRecord = buildUserOptions( currentUser );

        // With no uid given, the log shown is the first user's in list order, which is also the
        // default selection in the dropdown.
        if ( currentUser == null )
          currentUser = firstRecord;
                  
        // Display report for currently selected user
        showUserLog( currentUser );
      } else if ( request.getParameter( "drbe" ) != null && request.getParameter( "drbe" ).equals( "1")) {
        showMissingUsersReport();
      } else if ( request.getParameter( "sendte" ) != null && request.getParameter( "sendte" ).equals( "1")) {
        sendReportOnDemand();
      } else if ( request.getParameter( "errf" ) != null ) {
        showErrors();
      } else {
        showSettings();
      }	
    } else {
      if ( request.getParameter( "errf" ) != null ) {
        showErrors();
      } else {
        currentUser = worker.getUserName();
        request.setAttribute( "allowSwitching", "false" );
        showUserLog( currentUser );
      }
    }
  }

  /** 
   * Displays the contents of the requested error file.
   */
  private void showErrors() {
    String errorFileName = request.getParameter( "errf" );
    String profileName = request.getParameter( "profile" );
    String currentUser = request.getParameter( "uid" );
    // For level 1 and below the uid parameter is ignored, and the file and profile names are cut
    // to their last path part. For example "../x/err.log" becomes "err.log", so only a name
    // directly inside the user's own area can be asked for.
    if ( worker.getAccessLevel() <= 1 ) {
      // Regular users may only view their own error files
      currentUser = worker.getUserName();
      errorFileName = new File( errorFileName ).getName();
      if ( profileName != null )
        profileName = new File( profileName ).getName();
    }

    // The HTML from the report manager goes to the page as it is.
    String report = ReportManager.getInstance().readClientLogHtml( currentUser, profileName, errorFileName );
    request.setAttribute( "pageContents", report );
    dispatchToJsp( "ReportErrors.jsp" );
  }

  /**
   * Displays the most recent entries of the given user's access log.
   * @param targetUser login of the user whose log is shown
   */
  private void showUserLog( String targetUser ) {
	  UserManager um = UserManagerFactory.getInstance().createUserManager(); 
	  DefaultUserHolder userHolder = um.fetchUserHolder( targetUser, null );

    // When no user is found, "Invalid user" is set and the method returns without sending a JSP.
    if ( userHolder == null ) {
      request.setAttribute( "currentUser", "Invalid user" );
      return;
    } else {
      request.setAttribute( "currentUser", escapeHtml( userHolder.getFullName() ));
    }
    File userRoot = userHolder.getFullRepositoryPath();
    File logFile = new File( userRoot, "access.log" );
    AccessLogReader reader = new AccessLogReader( logFile.getAbsolutePath() );

    List valList = new ArrayList( 200 );
    // The configured ReportRecordCount, 50 by default, is passed as the line count, and the lines
    // are added to valList.
    reader.readLines( AppConfig.getInstance().getLongValue( "ReportRecordCount" , 50), "", true, valList );

    List records = new ArrayList();
    // The loop goes from the last line back to the first, so the records end up in the reverse of
    // the order the reader returned them.
    for ( int i = valList.size() - 1; i >= 0; i-- ) {
      String str = (String) valList.get( i );
      try {
        AccessLogHolderBean alhb = new AccessLogHolderBean( str );
        alhb.setUserEmail( targetUser );
        records.add( alhb );
      } catch ( InvalidInputException e ) {
        LoggingFW.log( LoggingFW.WARN, this, e.getMessage() );
      }
    }
    request.setAttribute( "logEntries", records );
    dispatchToJsp( "Reports.jsp" );
  }

  /**
   *  Displays the active users who have not connected within the given number of hours.
   *
   */
  private void showMissingUsersReport() {
    int hours;
    // A missing or non-numeric hours value falls back to the configured rbeInactivityHour, 24 by
    // default.
    if ( request.getParameter( "hours" ) != null && (GenericUtils.isNumeric( request.getParameter( "hours" ) )) ) {
      hours = Integer.parseInt( request.getParameter( "hours" ) );
    } else {
      hours = (int)AppConfig.getInstance().getLongValue( "rbeInactivityHour" , 24);
    }
    // Determine the number of report files to read
    int reportCount = hours / 24 + 1;
    List reportFiles = ReportManager.getInstance().listRecentReports( reportCount );

    UserManager um = UserManagerFactory.getInstance().createUserManager(); 
    List users = um.getAllUsers();
    Set<String> usersToWarnSet = new HashSet<String>();
    DailyReportJob job = new DailyReportJob();

    // Start with all active users; the report files are then used to
    // remove the users who connected recently.
    for ( int i = 0; i < users.size(); i++ ) {
      if ( ((UserBean)users.get( i )).isActive() )
        usersToWarnSet.add( ((UserBean)users.get( i )).getLogin() );
    }

    File file;
    for ( int i = 0; i < reportFiles.size(); i++ ) {
      file = (File) reportFiles.get( i );
      // Each report file takes out of the set the users it shows as active within the window.
      // Those left are the users to warn.
      job.removeRecentlyActive( file, usersToWarnSet, hours );
    }

    List records = new ArrayList();
    job.addInactiveUsers( usersToWarnSet , records );
    request.setAttribute( "logEntries", records );
    request.setAttribute( "hours",  String.valueOf( hours ) );
    dispatchToJsp( "ReportForMissing.jsp" );
  }

  private void sendReportOnDemand( ) {
    DailyReportJob job = new DailyReportJob();
    if ( job.sendDailyReport() ) {
      request.setAttribute( "infoMessage", "Report sent successfully" );
    } else {
      request.setAttribute( "infoMessage", "Unable to send email. Check logs for details" );
    }
    // The settings page is shown afterwards, so the success or failure message appears on it.
    showSettings();
  }



  private void showSettings() {
    boolean saveRequest = false;
    // Only st=savee saves; otherwise the current settings are just shown.
    if ( request.getParameter( "st" ) != null && request.getParameter( "st" ).equals( "savee" ) )
      saveRequest = true;

    StringBuffer buff = new StringBuffer();
    if ( saveRequest ) {
      try {
        // Validate the input value
        int interval = Integer.parseInt( request.getParameter( "rbeInactivityHour" ) );

        // When setConfigValue returns false, the key is added with its type instead. rbeEnabled is
        // "true" whenever the checkbox parameter is present, whatever its value.
        if ( !AppConfig.getInstance().setConfigValue( "rbeEnabled", "" + (request.getParameter( "rbeEnabled" ) != null)) )
          AppConfig.getInstance().addConfigValue( "rbeEnabled" , "" + (request.getParameter( "rbeEnabled") != null), ConfigHolder.CT_BOOLEAN);

        if ( !AppConfig.getInstance().setConfigValue( "rbeInactivityHour", String.valueOf( interval )))
          AppConfig.getInstance().addConfigValue( "rbeInactivityHour", String.valueOf( interval ), ConfigHolder.CT_LONG);

        if ( !AppConfig.getInstance().setConfigValue( "rbeRecipient", request.getParameter( "rbeRecipient" )))
				AppConfig.getInstance().addConfigValue("rbeRecipient", request.getParameter("rbeRecipient"), ConfigHolder.CT_STRING);

        // The config is saved only after all three values are set. The rbeInactivityHour parse
        // above runs first, so a non-numeric value stops the save before anything changes.
        AppConfig.getInstance().saveConfig();
        buff.append("<li>Configuration saved</li>");
      } catch (Throwable e) {
        buff.append("<li>").append(e.getMessage()).append("</li>");
      }
    }

    if (buff.length() > 0) {
      request.setAttribute("errorMessage", buff.toString());
    }

    request.setAttribute( "adminEmail", AppConfig.getInstance().getStringValue( "adminEmail" ));
    request.setAttribute( "rbeInactivityHour", AppConfig.getInstance().getStringValue( "rbeInactivityHour", "24" ));
    // The boolean is turned into the checked attribute text, so the JSP can put it straight into
    // the checkbox tag.
    request.setAttribute( "rbeEnabled", AppConfig.getInstance().getBooleanValue( "rbeEnabled" ) ? "checked='checked'" : "");
    request.setAttribute( "rbeRecipient", AppConfig.getInstance().getStringValue("rbeRecipient", "") );
    dispatchToJsp( "ReportsHome.jsp" );
  }

  private void showReportByDate() {
    int numberOfDays = 5;
    if ( request.getParameter( "d" ) != null ) {
      try {
        // A non-numeric d is ignored and the default of 5 days is kept.
        numberOfDays = Integer.parseInt( request.getParameter( "d" ));
      }catch( NumberFormatException e ) {}
    }

    DailyReportJob job = new DailyReportJob();
    List files = ReportManager.getInstance().listRecentReports( numberOfDays );

    List<AccessLogHolderBean> logEntries = new ArrayList<AccessLogHolderBean>();
    for ( int i = 0; i < files.size(); i++ ) {
      // Entries from every listed report file go into one list, in the order the files were
      // returned.
      job.collectAccessRecords((File) files.get( i ), logEntries );
    }
    request.setAttribute( "logEntries", logEntries );
    request.setAttribute( "numDays" , String.valueOf( numberOfDays  ));
    dispatchToJsp( "ReportByDate.jsp" );

    return;
  }

  /**
   * Based on the given login, builds HTML text that would contain dropdown box containing all logins. Returns first login from the
   * result set.
   * 
   * @param selectedLogin login to put first in the dropdown, may be null
   * @return login of the first user, or null if there are no users
   */
  private String buildUserOptions( String selectedLogin ) {
	  UserManager um = UserManagerFactory.getInstance().createUserManager(); 
    List resultSet = um.getAllUsers();
    // With no users, userOptions is not set and null is returned.
    if ( resultSet == null || resultSet.size() == 0 ) {
      return null;
    }

    List values = new ArrayList( resultSet.size() );
    StringBuffer dropdownHtml = new StringBuffer();
    String selectedOption = null;
    String temp = "";
    String firstRecord = null;

    for ( int i = 0; i < resultSet.size(); i++ ) {
      // Every field is HTML-escaped. The sortingId attribute starts the option text, so sorting
      // the strings later sorts mainly by full name.
      temp = "<option sortingId=\"" + escapeHtml( ((UserBean)resultSet.get( i )).getFullName() ) + "\" value=\"" + escapeHtml( ((UserBean)resultSet.get( i )).getLogin() ) + "\">"
          + escapeHtml( ((UserBean)resultSet.get( i )).getFullName() ) + " - " + escapeHtml( ((UserBean)resultSet.get( i )).getLogin() ) + "</option>";

      // The first user is the default selection and the return value. When no login was asked for,
      // it is skipped here so that it isn't also added to the sorted list.
      if ( i == 0 ) {
        // By default select first user
        firstRecord = ( (UserBean)resultSet.get( i )).getLogin();
        selectedOption = temp;

        if ( selectedLogin == null ) {
          continue;
        }
      }

      // The match ignores case. For users A, B and C with selectedLogin "b", B becomes the lead
      // option, and A and C are sorted below it.
      if ( selectedLogin != null && ( (UserBean)resultSet.get( i )).getLogin().equalsIgnoreCase( selectedLogin )) {
        selectedOption = temp;
      } else {
        values.add( temp );
      }

    }

    // The selected option always comes first and only the rest are sorted, so the current user
    // sits at the top of the dropdown.
    Collections.sort( values );
    if ( selectedOption != null )
      dropdownHtml.append( selectedOption).append( "\r\n" );

    for ( int i = 0; i < values.size(); i++ ) {
      dropdownHtml.append( ( values.get( i )) + "\r\n" );
    }
    request.setAttribute( "userOptions", dropdownHtml.toString() );
    
    return firstRecord;
  }

  /**
   * "&" is replaced first so that the entities added by the later replacements aren't escaped
   * again. Null becomes an empty string.
   */
  private static String escapeHtml( String s ) {
    if ( s == null )
      return "";
    return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
        .replace( "\"", "&quot;" ).replace( "'", "&#39;" );
  }
}
