/*
 * Keeps a profile's read-only state as a marker file named after the profile with a .readonly
 * suffix, stored in the user's repository folder. If the file exists, the profile is read-only.
 * Its lines list remote addresses for which the profile is still writable. setReadOnly creates an
 * empty marker, writeExceptions replaces the marker with an address list, and clearReadOnly
 * deletes it. Every check reads the file again rather than caching the state.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This class deals with management of readonly status of a profile
 */
public final class ProfileReadOnlyFlag {
	private DefaultUserHolder userHolder = null;
	private String profileName = null;

	public ProfileReadOnlyFlag( DefaultUserHolder userHolder, String profileName){
		this.userHolder = userHolder;
		this.profileName = profileName;
	}

	public final boolean writeExceptions( List list){
		// Any old flag is removed before the list is written out, one entry per line with CRLF
		// separators.
		File file = new File( userHolder.getFullRepositoryPath(), profileName + ".readonly");
		if( file.exists())
			file.delete();
		
		GenericUtils.writeString( file, GenericUtils.joinList( list, "\r\n"));
		return false;
	}
	
	public final boolean isReadOnly(){
		File file = new File( userHolder.getFullRepositoryPath(), profileName + ".readonly");
		// Only the file's presence counts here, and any exception list inside it is ignored.
		if( file.exists())
			return true;
		return false;
	}
	
	public final boolean isReadOnlyFor( HttpServletRequest request){
		
		File file = new File( userHolder.getFullRepositoryPath(), profileName + ".readonly");
		// No marker file means the profile is writable for every address.
		if( !file.exists())
			return false;
		
		// An empty marker, such as the one setReadOnly creates, blocks every address.
		if( file.length() == 0)
			return true;
		
		try {
			FileReader fr = new FileReader( file);
			LineNumberReader lr = new LineNumberReader( fr);
			String line = null;
			
			while( (line = lr.readLine()) != null){
				// Each line is trimmed and then compared exactly with the client address, so a
				// line padded with spaces still matches and the profile counts as writable for
				// that client.
				if( line.trim().equals( request.getRemoteAddr())){
					fr.close();
					lr.close();
					return false;
				}
			}
			fr.close();
		}
		catch( IOException e) {
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to read " + file + ". Making the profile read-only to protect data");
			// If the file can't be read, the profile is treated as read-only.
			return true;
		}		
		
		return true;
	}
	
	public final List readExceptions(){
		File file = new File( userHolder.getFullRepositoryPath(), profileName + ".readonly");
		// Returning null separates "no flag" from "a flag with no exceptions", which returns an
		// empty list.
		if( !file.exists())
			return null;
		
		List al = new ArrayList();
		
		if( file.length() == 0)
			return al;
		
		try {
			FileReader fr = new FileReader( file);
			LineNumberReader lr = new LineNumberReader( fr);
			String line = null;
			
			while( (line = lr.readLine()) != null){
				// Lines starting with # are treated as comments and skipped. All other lines are
				// trimmed.
				if( !line.startsWith( "#"))
					al.add(  line.trim());
			}
			fr.close();
		}
		catch( IOException e) {
			// On a read failure, the entries collected so far are returned.
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to read " + file + ". Making the profile read-only to protect data");
		}		
		
		return al;
		
	}

	/**
	 * Removes the flag
	 * @return true if the flag does not exist or has been successfully removed, false otherwise. 
	 */
	public final boolean clearReadOnly(){
		File file = new File( userHolder.getFullRepositoryPath(), profileName + ".readonly");
		if( !file.exists())
			return true;
					
		LoggingFW.log( LoggingFW.INFO, this, "Removing read-only flag for Profile: " + profileName + ", User: " + userHolder.getLogin());
		
		return file.delete();
	}

	public final void setReadOnly(){
		File file = new File( userHolder.getFullRepositoryPath(), profileName + ".readonly");
		try {
			
			LoggingFW.log( LoggingFW.INFO, this, "Setting read-only flag for Profile: " + profileName + ", User: " + userHolder.getLogin());
			
			// createNewFile leaves an existing marker, and any exception list in it, untouched.
			file.createNewFile();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, 
					this,
					"Unable to the read-only flag for profile: " + profileName + ". Error: " + e.getMessage());
		}
		
	}
}
