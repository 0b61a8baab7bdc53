package com.velronia.syncrify.api;

import F.d_2;

import N.a_2;
import N.c_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import v.t_2;

public class SampleUserManager implements c_2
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
    public a_2 fetchUserHolder( String id, String pass ) 
    {
    	if ( id != null && id.equalsIgnoreCase( "demo.user@mail.example" ) )
    	{
    		a_2 uh = new a_2();
    		uh.a( id );
    		uh.b( pass );
    		uh.c( "C:\\Backup" );
    		return uh;
    	}
    	return null;
    }


    /**
     * Adds a user. This is a no op for this implementation.
     * <p>
     * 
     */
    public void addUser( a_2 userHolder )
    {
    	
    }
    
    
    /**
     * Modifies the information regarding the given user. This is a no op for this implementation.
     * <p>
     * 
     */
    public void modifyUser( a_2 userHolder )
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
    	return 1;
    }
    
    
    /**
     * Returns the summary of all the users.
     * <p>
     * 
     * @return a list with a single user
     */
    public List<d_2> getAllUsers()
    {
		List<d_2> users = new ArrayList<d_2>();
		
		d_2 oneUserVT = new d_2();
		t_2.q( "-1" );
		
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
