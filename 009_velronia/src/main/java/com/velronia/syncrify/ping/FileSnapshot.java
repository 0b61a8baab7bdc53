package com.velronia.syncrify.ping;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;

import java.io.File;

/**
 * A file snapshot is a simple user interface representation of a file on disk.
 * It comprises a path, a length, the last modified time and a directory flag.
 */
public final class FileSnapshot {
    private String path;
    private long lastModified;
    private long length;
    private boolean directory;
    
    public FileSnapshot(File f) {
    	// Captured even when the file does not exist.
    	path = f.getAbsolutePath();
    	if (f.exists()){
    	   lastModified = f.lastModified();
    	   length = f.length();
    	   directory = f.isDirectory();
    	} else {
    		// -1 for both fields marks a missing file. directory then stays false.
    		lastModified = -1;
    		length = -1;
    	}
    }
    
    public FileSnapshot(String st) throws InvalidInputException {
    	TokenList tl = new TokenList(st, "|");
    	// Two tokens pass this check, but the parser below reads up to the fourth token.
    	if ( tl.size() < 2 ){
    		throw new InvalidInputException("A deserialized file cannot have less than two tokens");
    	}
    	// Only version "1" is accepted. Any other version is rejected.
    	if ( tl.getToken(0).equals("1") ){
        	try {
    	    	lastModified = Long.parseLong(tl.getToken(1));
    	    	length = Long.parseLong(tl.getToken(2));
    	    	directory = Integer.parseInt(tl.getToken(3)) == 1;
    	    	path = tl.joinFrom(3);
        	} catch (NumberFormatException e){
        		throw new InvalidInputException("Either LMD or length is invalid. " + st);
        	}
    	}else {
    		throw new InvalidInputException("Invalid serialized string. " + st);
    	}
    }

    /**
     * Converts this snapshot to a single line string. The format of the single line string is: Version|LMD|Length|Directory|Path<br>
     * <ul>
     * <li>Version: 1 is current default</li>
     * <li>LMD : Last modified date in long</li>
     * <li>Length: The length of the file</li>
     * <li>Directory: 1 if it is a folder. Zero otherwise</li>
     * <li>Path: Full path of the file/folder</li>
     * </ul>
     */
    public final String serialize(){
    	// Example: "1|1700000000000|512|0|/data/a.txt". A path containing '|' is written as is.
    	return "1|" + lastModified + "|" + length + "|" + (directory?"1":"0") + "|" + path; 
    }

    public final String toString() {
       StringBuffer sb = new StringBuffer();
       // The date is padded to 22 characters and the size or "<DIR>" to 14, which keeps the
       // columns aligned.
       sb.append(GenericUtils.padRight(GenericUtils.formatDateTime(lastModified), 22, ' '));
       if ( directory ){
           sb.append(GenericUtils.padLeft("<DIR>", 14, ' '));          
       }else {
    	   sb.append(GenericUtils.padLeft(GenericUtils.formatNumber(length), 14, ' '));
       }
       sb.append("  ").append(path);
       return sb.toString();
    }
}
