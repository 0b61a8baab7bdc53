/*
 * Reads and writes the maxRunTime entry of a profile's properties file, named profileName plus
 * ".conf" in the user's repository path. The value -1 means no limit is set: reads return it when
 * the file, the key or a valid integer is missing, and writing it removes the key.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This class reads and writes the per-profile configuration (.conf) file of a
 * user. At this time, the class supports maxRunTime values for the profile.
 */
public final class MaxRunTimeStore {
    private static MaxRunTimeStore instance = null;

    private MaxRunTimeStore(){
    	
    };

    public static MaxRunTimeStore getInstance() {
        if (instance == null) {
            instance = new MaxRunTimeStore();
        }
        return instance;
    }
    
    /**
     * Returns -1 when the file is absent, cannot be read, or holds a non-integer maxRunTime; the
     * NumberFormatException branch only logs and falls through to the last return.
     */
    public final int getMaxRunTime(DefaultUserHolder holder, String profileName){
    	File f = getConfigFile(holder, profileName);
    	if ( f.exists() == false ){
    		return -1;
    	}
    	// If there is any error, just return -1
        try {
        	Properties props = loadProperties(f);        	
        	return Integer.parseInt(props.getProperty("maxRunTime", "-1"));
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to load config file for " + holder.getLogin() + ", Profile name: " + profileName + ". Error: " + e.getMessage());
			return -1;
		} catch ( NumberFormatException nfe ){
			LoggingFW.log(LoggingFW.ERROR, this, "Value for maxRunTime in " + f + " is NOT an integer. Assuming -1");					
		}
    	return -1;    	
    }
    
    /**
     * Gives an empty Properties when the file does not exist, so setMaxRunTime can build a new
     * file from nothing.
     */
    private static Properties loadProperties( File file) throws IOException{
    	Properties p = new Properties();
    	if ( file.exists()){
    		InputStream input = new FileInputStream(file);
    		p.load(input);
    		input.close();
    	}
    	return p;
    }
    
    public final synchronized void setMaxRunTime(DefaultUserHolder holder, String profileName, int max) throws IOException{
    	File file = getConfigFile(holder, profileName);
    	Properties props = loadProperties(file);
    	// -1 removes the key rather than storing it; for example a file holding only maxRunTime=30
    	// becomes empty and is not written again below.
    	if ( max == -1 ) {
    		props.remove("maxRunTime");    		
    	}else {
    		props.setProperty("maxRunTime", String.valueOf(max));
    	}
		// The old file is deleted first so that an empty property set leaves no file, which
		// getMaxRunTime then reads as -1.
		file.delete();
		if ( props.size() == 0 ){
    		return;			
		}
    	OutputStream output = new FileOutputStream(file);
    	props.store(output, "Files saved by Syncrify server on ");    	
    	output.close();    	
    }
   
    private static File getConfigFile(DefaultUserHolder holder, String profileName ){
    	return new File(holder.getRepositoryPath(), profileName  + ".conf");
    }
}
