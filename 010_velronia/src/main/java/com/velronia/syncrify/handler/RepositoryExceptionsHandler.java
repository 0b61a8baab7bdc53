/*
 * Manages repository exception rules, each of which maps a user's profile to an absolute folder
 * outside the usual repository. The st parameter chooses between saving a rule, removing one, or
 * just listing them. Saving checks that the user exists, that no rule already uses the path, and
 * that the path is absolute, and it creates the folder if needed. Every branch ends by showing the
 * list, with any message set on the request.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.bean.RepositoryPathExceptionBean;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.List;

public class RepositoryExceptionsHandler extends SyncrifyHandler{
  @Override
protected void dealWithIt() {
    String st = request.getParameter( "st" );
    if ( st != null && st.equals( "save" ) ) {
      String loginEmail = request.getParameter( "loginEmail");
      String profileName = request.getParameter( "profileName" );
      String path = request.getParameter( "path" );
      
      // Validate the user
      UserManager um = UserManagerFactory.getInstance().createUserManager(); 
      DefaultUserHolder user = um.fetchUserHolder( loginEmail, null );
      // An unknown user only sets the message; control still reaches listExceptions below.
      if ( user == null ) {
        request.setAttribute( "infoMessage", "<li>No matching user found for '" + loginEmail +".</li>" );
        
      } else {
        List list = RepositoryExceptions.getInstance().getAllExceptions();
        for ( int i=0; i < list.size(); i++ ) {
          // The duplicate check ignores case and runs over all rules from every user, so two
          // profiles can never share a path.
          if ( ((RepositoryPathExceptionBean)list.get( i )).getPath().equalsIgnoreCase( path )) {
            request.setAttribute( "infoMessage", "<li>An exception rule already exists for the given path. You cannot have multiple profiles referring to the same path.</li>" );
            listExceptions();
            return;
          }
        }
        // Does the path exist? If not create it?
        File file = new File( path );
        // Relative paths are refused before any folder is created, so nothing is made relative to
        // the server's working directory.
        if ( !file.isAbsolute()) {
          request.setAttribute( "infoMessage", "<li>You must specify an absolute path. Could not add the exception rule.</li>" );
          listExceptions();
          return;
        }
        
        if ( !file.exists() ) {
          // If mkdirs fails, only a message is set; the rule is still passed to addException
          // below.
          if ( file.mkdirs() ) {
            request.setAttribute( "infoMessage", "Path did not exist. Have been created." );
          } else {
            request.setAttribute( "infoMessage", "<li>Unable to create path: " + path + "</li>" );
          }        
        }
        
        boolean isSaved = RepositoryExceptions.getInstance().addException( loginEmail, profileName, path );
        if ( !isSaved ) {
          // This message replaces any earlier one, because both use the infoMessage attribute.
          request.setAttribute( "infoMessage", "Unable to save repository path. Refer to Syncrify.log for details" );
        }
      }
      listExceptions();          
     } else if ( st != null && st.equals( "remove" )) {
      removeException();
     } else {
       listExceptions();
    }
  }

  private void listExceptions() {
    request.setAttribute( "breadcrumbs", "<a href='app'>Home</a> | <a href='app?operation=manageUsers'>User Management</a> | Repository Exceptions" );
    List list = RepositoryExceptions.getInstance().getAllExceptions();
    request.setAttribute( "exceptionList", list );
    dispatchToJsp( "RepositoryExceptions.jsp" );  
  }

  private void removeException() {
    // The id is the rule's hash code as shown in the list. A missing or non-numeric id makes
    // parseInt throw NumberFormatException.
    int hashCode = Integer.parseInt( request.getParameter( "id" ));
    List list = RepositoryExceptions.getInstance().getAllExceptions();
    for ( int i=0; i < list.size(); i++ ) {
      if ( ((RepositoryPathExceptionBean)list.get( i )).getHashCode() == hashCode ) {
        // Every rule whose hash code matches is removed, using that rule's login and profile.
        RepositoryExceptions.getInstance().removeException( ((RepositoryPathExceptionBean)list.get( i )).getLoginEmail(),  ((RepositoryPathExceptionBean)list.get(i)).getProfileName());
      }
    }
    
    listExceptions();
    
  }
}
