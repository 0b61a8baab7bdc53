package com.velronia.syncrify.syncstate;

import com.velronia.crypto.FileUtils;
import sysutil.HashUtils;
import logging.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches hashes of files of 10 MB or more in ".syncrify" files. An entry is reused only while the
 * file name, size and lastModified all still match.
 */
public final class FileHashCache {

	/** Set this to false if you do not want this module to cache hash values */
	public static boolean cacheEnabled = true;
	/** If cache directory is not specified, which is default, the files are cached in the original file directory */
	public static String cacheDirectory = null; 

	/**
	 * Flattens a directory path into one file name. On Windows "C:\data\x" becomes "C~~data~x".
	 */
	private static String escapePath(String path){
		char []characters = path.toCharArray();
		char replacementChar = '~';
		char separatorChar = FileUtils.fileSeparator.charAt(0);
		for(int i=0;i<characters.length;i++){
			if(characters[i] == separatorChar){
				characters[i] = replacementChar;
			}
			if(characters[i] == ':'){
				characters[i] = replacementChar;
			}
		}
		return new String(characters);
	}

	/**
	 * Fills map with each parsed entry up to the first match; later duplicates of a name replace
	 * earlier ones. Returns null on no match or on IOException.
	 */
	private String lookupCachedHash(File cacheFile, File file, Map map){
		try{
			FileReader fileReader = new FileReader(cacheFile);
			LineNumberReader in = new LineNumberReader(fileReader);
			String line = null;

			String hash = null;
			String fileName = file.getName();
			long fileSize = file.length();
			long lastModified = file.lastModified();
			while((line = in.readLine()) != null){
				CacheEntry entry = new CacheEntry();
				if(!entry.parseLine(line)) continue;
				map.put(entry.getFileName(), entry);	// Store for later on while saving into file
				if(entry.getFileName().equals(fileName) && entry.getLastModified() == lastModified && entry.getSize() == fileSize){
					hash = entry.getHash();
					break;
				}
			}
			in.close();
			fileReader.close();
			return hash;
		}catch(IOException e){
			Logger.log(Logger.ERROR, this, e.getMessage());
			return null;
		}
	}

    public final String getFileHash(File file){
    	if(!file.exists()) return null;
    	try{
	    	// Below 10,485,760 bytes, or with caching off, the file is hashed each call and
	    	// nothing is stored.
	    	if(! cacheEnabled || file.length() < 1024 * 1024 * 10){	// 10 MB size limit
	    		return HashUtils.hashFile(file);
	    	}

	    	File cacheFile = null;
	    	if(cacheDirectory == null){
		        cacheFile 	= new File(file.getParentFile(), ".syncrify");	// Try same directory to store the cache 
	    	}else{
	    		// With cacheDirectory set, each source directory gets its own flattened cache file
	    		// name there.
	    		String cacheFileName = escapePath(file.getParent());
	    		cacheFile = new File(cacheDirectory, cacheFileName + ".syncrify");
	    		if(! cacheFile.getParentFile().exists()){
	    			cacheFile.getParentFile().mkdirs();
	    		}
	    	}
	        

	        String hash = null;
	        Map map = new HashMap();	// used while saving into file
	        if(cacheFile.exists()){	// if  cache file exists
				hash = lookupCachedHash(cacheFile, file, map);
	        }

	    	if(hash != null){
	    		  return hash;
	    	}

	    	
	    	// If hash is not in the hash file, we need to calculate the value now
	    	hash = HashUtils.hashFile(file);

	    	CacheEntry entry = new CacheEntry();
	    	entry.setFileName(file.getName());
	    	entry.setSize(file.length());
	    	entry.setLastModified(file.lastModified());
	    	entry.setHash(hash);
	    	entry.setCheckedAt(System.currentTimeMillis());

	    	map.put(entry.getFileName(), entry);	// Store for later on while saving into file
	    	// Locking on the interned path makes threads writing the same cache file in this JVM
	    	// take turns. The lookup above runs outside the lock.
	    	synchronized (cacheFile.getAbsolutePath().intern()) {
	    		saveCache(map, cacheFile, file.getParentFile());
			}
	    	return hash;
    	}catch (RuntimeException e) {
    		return null;
    	}
    }
    
	/**
	 * Rewrites cacheFile from map. Entries whose file is gone or whose size or lastModified
	 * changed are dropped.
	 */
	private void saveCache(Map map, File cacheFile, File basedir) {
    	// Only store entries for those that are available in this directory
    	try{
    		Iterator iterator = map.values().iterator();
    		CacheEntry cacheE = null;
    		PrintWriter out = new PrintWriter(cacheFile);
    		File sourceFile;
    		while(iterator.hasNext()){
    			cacheE = (CacheEntry)iterator.next(); 
    			sourceFile = new File(basedir, cacheE.getFileName());
    			if(sourceFile.exists()){
    				if(sourceFile.length() == cacheE.getSize() && sourceFile.lastModified() == cacheE.getLastModified()){
    					out.println(cacheE.toLine());
    				}    				
    			}
    		}
    		out.close();
    	}catch(IOException e){
    		Logger.log(Logger.ERROR, this, e.getMessage(), e);
    	}
    }

    /**
     * Always uses basedir/.syncrify beside the file, whatever cacheDirectory holds. The 10 MB
     * threshold matches getFileHash.
     */
    public final void storeFileHash(File file, String hash){
    	if(! cacheEnabled || file.length() < 1024 * 1024 * 10){	// 10 MB size limit
    		return;
    	}
    	
    	File basedir 	= file.getParentFile();
        File cacheFile 	= new File(basedir, ".syncrify");
        Map map = new HashMap();	// used while saving into file
        if(cacheFile.exists()){	// if  cache file exists
        	lookupCachedHash(cacheFile, file, map);
        }

    	CacheEntry entry = new CacheEntry();
    	entry.setFileName(file.getName());
    	entry.setSize(file.length());
    	entry.setLastModified(file.lastModified());
    	entry.setHash(hash);
    	entry.setCheckedAt(System.currentTimeMillis());

    	map.put(entry.getFileName(), entry);	// Store for later on while saving into file
    	synchronized (cacheFile.getAbsolutePath().intern()) {
    		saveCache(map, cacheFile, basedir);
		}
    }
}
