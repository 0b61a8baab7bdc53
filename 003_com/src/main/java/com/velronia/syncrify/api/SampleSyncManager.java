package com.velronia.syncrify.api;

import N.a_2;

import java.io.File;
import java.io.IOException;

import l.f_2;

import v.t_2;

public class SampleSyncManager implements f_2
{

	/**
	 * Maps the file known to the client to a file under the user's base directory.
	 * <p>
	 * @param userId The user's primary key
	 * @param profileName Name of the profile
	 * @param path The path of the file
	 * @param fileName Actual file name without the path
	 * @param fileType Not used
	 * @return A file object (not necessarily existing); <code>null</code> if the user
	 *         is unknown, the base directory cannot be accessed or the resulting
	 *         file lies outside the base directory
	 */
	public File getAbsoluteFile$6d5b1529( String userId, final String profileName, final String path, final String fileName, int fileType )
	{
	    // 1. Check that the user is valid
	    SampleUserManager userManager = new SampleUserManager();
	    // No password is passed here, so only the user id decides whether a holder comes back.
	    a_2 userHolder = userManager.fetchUserHolder( userId, null );
	    if ( userHolder == null )
	    {
	        return null;
	    }
	    
	    // 2. Get the base directory of the user.
	    File baseDir = userHolder.a();
	    // mkdirs may fail quietly. The second exists() check below catches that.
	    if ( !baseDir.exists() )
        {
            baseDir.mkdirs();
        }
        
	    if ( !baseDir.exists() )
	    {
	        y.a_2.a( 40000, this, "Unable to access " + baseDir.getAbsolutePath() + ". Path not found." );
	        return null;
	    }
	    else
	    {
	        /*
	         * The file is placed directly in the base directory. Its name
	         * joins the profile name, the path and the file name, each
	         * preceded by the separator.
	         */
            File target = new File( baseDir, t_2.b + profileName + t_2.b + path + t_2.b + fileName );
            try
            {
                // The canonical path resolves ".." segments and links before the prefix test, so a
                // path with ".." cannot leave the base directory.
                String basePath = baseDir.getCanonicalPath();
                // The trailing separator makes the test exact. With base C:\Backup, C:\Backup2\x
                // no longer passes, because it does not start with "C:\Backup\".
                String basePrefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
                // The base directory itself is also rejected, since its canonical path lacks the
                // trailing separator.
                if ( !target.getCanonicalPath().startsWith( basePrefix ) )
                {
                    y.a_2.a( 40000, this, "Path " + target.getPath() + " is outside " + baseDir.getAbsolutePath() + "." );
                    return null;
                }
            }
            catch ( IOException e )
            {
                y.a_2.a( 40000, this, "Unable to resolve " + target.getPath() + ". " + e.getMessage() );
                return null;
            }
            return target;
	    }
	}

	

	/**
	 * Checks whether the given user may perform the operation.
	 * 
	 * @param userId This is the logged in user ID
	 * @param password The password of the user
	 * @param profileName Not used
	 * @param path Not used
	 * @param fileName Not used
	 * @param errorMessage Not used
	 * @return <code>true</code> if the user and password are valid
	 */
	public boolean isAcceptable( final String userId, final String password, final String profileName, final String path, final String fileName, final StringBuffer errorMessage )
	{
	    /*
	     * A simple check is performed here. If the user id and the password
	     * are correct, the sync operation is expected to proceed.
	     */

	    SampleUserManager userManager = new SampleUserManager();
        // Returns true exactly when the user manager returns a holder.
        if ( userManager.fetchUserHolder( userId, password ) != null )
        {
            return true;
        }
        else
        {
            return false;
        }
	}

}
