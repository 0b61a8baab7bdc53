/*
 * Runs maintenance requests that a client sends together with its login. After the login-attempt
 * block and the credentials are checked, st=dov deletes old versions from one profile folder and
 * st=def deletes under the user's full repository path, each in a new background thread. Replies
 * are short codes: 001 for a blocked user or bad login, 100 once the thread is started, and 000
 * for an unknown st.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

public class ClientUtils extends SyncrifyHandler {

    @Override
    protected void dealWithIt() {
        // Users with too many failed login attempts are blocked
        
        String userID = request.getParameter("uid");
        String password = request.getParameter("pwd");
        String profileName = request.getParameter("pn");
        String subType = request.getParameter("st");
        
        LoginAttemptTracker lat = LoginAttemptTracker.getInstance();
        // The block check comes before the credential lookup, so a blocked user gets 001 even with
        // the right password, and no attempt is recorded.
        if ( lat.isBlocked(request, userID, password)){
            LoggingFW.log(LoggingFW.WARN, this , "User: " + userID + " is blocked from removing top level folder due to several incorrect login attempts.");
            displayText("001");
            return;
        }
        
        if ( password == null || password.trim().length() == 0){
            // Replacing a blank password ensures the lookup is never made with an empty password.
            password = "SomeInvalidValue";      // placeholder so a blank password fails the lookup
        }
        
        UserManager um = UserManagerFactory.getInstance().createUserManager();
        DefaultUserHolder user = um.fetchUserHolder(userID, password);
        
        if ( user == null){
            displayText("001");
            lat.recordAttempt(request, userID, password, false);
            return;
        }
        
        if ( subType != null && subType.equals("dov")){
            File file = user.getProfileFolder(profileName);
            
            LoggingFW.log(LoggingFW.INFO , this , "Removing older versions from: " + file.getAbsolutePath() + ". Request received from " + request.getRemoteAddr() + ", " + user.getLogin());
            
            // The reply is written before the thread starts, so the client learns only that
            // deletion began, not whether it finished.
            displayText("100");                 // we will start the thread
            OldVersionDeleteLogger dol = new OldVersionDeleteLogger(this, file, profileName, user );
            new Thread(dol).start();
        }else if ( subType != null && subType.equals("def")){
            File file = user.getFullRepositoryPath();
            LoggingFW.log(LoggingFW.INFO , this , "Removing older versions from: " + file.getAbsolutePath() + ". Request received from " + request.getRemoteAddr() + ", " + user.getLogin());
            
            displayText("100");                 // we will start the thread
            FileDeleteTask dft = new FileDeleteTask(this, file);
            new Thread(dft).start();
            
        }else{
            displayText("000");                 // unknown sub type
        }
    }

}
