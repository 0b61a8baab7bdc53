package com.velronia.syncrify.client;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

/**
 Config, last update date/time and profiles are stored in the APP HOME directory. App home directory is
 determined first by a system property, then on Windows by the shared data directory, and
 finally the default directory under the user's home is used. 
 */
public final class AppHome {
	private static AppHome instance = null;
	
	/**
	 * Not synchronized; a race may create two instances, which hold no state.
	 */
	public static AppHome getInstance(){
		if ( instance == null)
			instance = new AppHome();
		return instance;
	}
	private AppHome(){}
	
	/**
	 * Resolves the home directory each call and returns it with a trailing file separator.
	 */
	public final String getHomeDirectory(){
		// Now get the complete path
		String sPath = System.getProperty( "syncrify.custom.home", "");
		String defaultHome = "";
		
		// On Windows, use the shared data folder unless data already exists in the default home
		if( sPath == null || sPath.length() == 0){
			if ( OsDetector.isWindows()){
				sPath = getSharedPath( false);
				
				File f = ( sPath == null) ? null : new File( sPath);
				if ( f != null && !f.exists()){
					// If it does not exists then check and see if it exists in the default location
					File dotDir = new File( getDefaultHome());
					if (!dotDir.exists()){
						// Creates the shared folder only when neither location exists, so later
						// calls pick it.
						f.mkdirs();
					}
					else{
						 // Existed in the default place
						sPath = null;
					}
				}
			}
		}						
		
		if ( sPath == null || sPath.length() == 0)			
			sPath = defaultHome = getDefaultHome();		
		
		String homePath = new StringBuilder(sPath).append(GenericUtils.FILE_SEPARATOR).toString();
		
		File f = new File( homePath);
		if ( !f.exists()){
			// On Windows a missing default home falls back to the shared folder instead of
			// creating the dot directory.
			if ( OsDetector.isWindows() && sPath.equals(defaultHome)){
				String sharedPath = getSharedPath( false);
				if ( sharedPath != null)
					f = new File( sharedPath);
			}
			f.mkdirs();						
			homePath = f.getAbsolutePath()+GenericUtils.FILE_SEPARATOR;
		}
		return homePath;
	}
	private String getSharedPath( boolean create){
		String sharedPath, path;

		path = System.getenv("ALLUSERSPROFILE");
		// Returns null when the variable is unset; the caller then falls back to the default home.
		if ( path == null || path.trim().length() == 0){
		    LoggingFW.log( LoggingFW.WARN, this, "Unable to get Shared Path on Windows OS");
		    return null;
		}
		
		sharedPath = path + GenericUtils.FILE_SEPARATOR+"SyncrifyData";
		File f = new File( sharedPath);
		if( !f.exists()){
			if ( create) f.mkdirs();
		}
		return f.getAbsolutePath();
	}	
	private static String getDefaultHome(){	
		// Default home is the user's home plus the profile extension as a subdirectory name.
		return new StringBuilder(System.getProperty( "user.home", "")).append(GenericUtils.FILE_SEPARATOR).append(ClientProfile.profileNameExt).toString();
	}	
}
