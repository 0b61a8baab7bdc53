package com.velronia.syncrify.api;

import com.velronia.syncrify.bean.UserBean;

import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.velronia.commons.util.FormatUtil;

/**
 * Knows a single fixed user id and stores nothing. Every change method below has no effect.
 */
public class SampleUserManager implements UserManager
{

	/**
     * Returns the holder of the given user; <code>null</code> if the user
     * does not exist.
     * <p>
     * 
     * @param id
     *        Primary user id that uniquely identifies a user.
     * @param pass
     *        Password stored in the returned holder.
     * @return holder of the user; <code>null</code> if the user
     *         does not exist.
     */
    public DefaultUserHolder fetchUserHolder( String id, String pass ) 
    {
    	// The id is compared ignoring case, and a null id returns null. A new holder is built on
    	// every call, so changes to it are not kept.
    	if ( id != null && id.equalsIgnoreCase( "demo.user@mail.example" ) )
    	{
    		DefaultUserHolder uh = new DefaultUserHolder();
    		uh.setLogin( id );
    		// The password is stored as given and may be null, as when SampleSyncManager looks up
    		// the base directory.
    		uh.setPassword( pass );
    		// This must stay equal to the folder returned by getAllRepositories.
    		uh.setRepositoryPath( "C:\\Backup" );
    		return uh;
    	}
    	return null;
    }


    /**
     * Adds a user. This is a no op for this implementation.
     * <p>
     * 
     */
    public void addUser( DefaultUserHolder userHolder )
    {
    	
    }
    
    
    /**
     * Modifies the information regarding the given user. This is a no op for this implementation.
     * <p>
     * 
     */
    public void modifyUser( DefaultUserHolder userHolder )
    {
    	
    }

    
    /**
     * Validates the user id; the password and address are not checked.
     * <p>
     * 
     * @return <code>true</code> if the user is valid; <code>false</code>
     *         otherwise.
     */
    public boolean isUserValid( String user, String pass, String ipAddress )
    {
    	// Uses the same id test as fetchUserHolder. Keep the two in step, or a user could pass one
    	// check and fail the other.
    	if ( user != null && user.equalsIgnoreCase( "demo.user@mail.example" ) )
    	{
    		return true;
    	}
    	return false;
    }
    
    
    /**
     * Nothing is stored in this implementation.
     * <p>
     * 
     * @return always <code>true</code>
     */
    public boolean save()
    {
    	// Returns success even though nothing is written, so callers never see a save failure.
    	return true;
    }
    
    /**
     * Returns all the associated repositories that the system knows about.
     * <p>
     * @return All the repositories in the system.
     */
    public Set<String> getAllRepositories()
    {
    	Set<String> allStorage = new HashSet<String>();
    	// The same folder as the repository path in fetchUserHolder.
    	String baseStorage = "C:\\Backup";

        // A single folder that contains all the backups
        allStorage.add( baseStorage );
        
        return allStorage;
    }
    
    
    /**
     * Returns the total user count.
     * <p>
     * @return Number of users.
     */
    public int getTotalUserCount()
    {
    	// Matches the single fixed user id.
    	return 1;
    }
    
    
    /**
     * Returns the summary of all the users.
     * <p>
     * 
     * @return a list with a single user
     */
    public List<UserBean> getAllUsers()
    {
		List<UserBean> users = new ArrayList<UserBean>();
		
		// The bean keeps its default values, since nothing is set on it.
		UserBean oneUserVT = new UserBean();
		FormatUtil.parseSize( "-1" );
		
		users.add( oneUserVT );
		return users;
    }

    
    /**
     * Adds a profile to a user. This is a no op for this implementation.
     * <p>
     * 
     */
    public void addUserProfile( String userId, String profileName )
    {
    	
    }

        
    /**
     * Removes the given user from the master user store. This is a no op for this implementation.
     * <p>
     * 
     * @param userID ID of the user that should be removed
     */
    public void removeUser( String userID )
    {
    	
    }
    
    
    /**
     * Sets the current disk usage for the given user. This is a no op for this implementation.
     * <p>
     * @param userID User ID for which the disk usage is being set
     * @param diskUsage Computed disk usage
     */
    public void setDiskUsage( String userID, long diskUsage )
    {
    	
    }
    
    
    /**
     * Reloads the users. This is a no op for this implementation.
     */
    public void reload()
    {
    	
    }

}
