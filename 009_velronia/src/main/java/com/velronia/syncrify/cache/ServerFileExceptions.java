package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Server side rules that decide whether a file is allowed.
 * Rules are loaded from ServerFileException.txt.
 * Rules are reloaded every 10 minutes
 */
public final class ServerFileExceptions {
	private static ServerFileExceptions instance = null;
	
	private List exceptions = new ArrayList();
    
	private long lastLoadTime = 0;
	

	/**
	 * Singleton
	 */
	public final static ServerFileExceptions getInstance(){
	  if( instance == null)
	    instance = new ServerFileExceptions();
	  
	  return instance;
	}
	
	private ServerFileExceptions(){
		super();
		load();
	}
	
	/**
	 * Checks if a file is allowed or not
	 */
	public final boolean isAllowed( File file, long size){
		// 6000 * 100 = 600000 ms, so rules are reloaded at most every 10 minutes, and only when a
		// check happens.
		if( lastLoadTime < System.currentTimeMillis() - 6000 * 100){
			load();
		}
		
		// Every rule must pass; a single failing rule rejects the file. No rules means everything
		// is allowed.
		for( int i = 0; i < exceptions.size(); i++){
			ServerFileExceptionRule rule = (ServerFileExceptionRule)exceptions.get( i);
			if( !rule.matches( file, size))
				return false;
		}
		
		return true;
	}
	
	public final static File getFile(){
		return new File( StaticConfig.getInstance().getConfigFolder() + "ServerFileException.txt");
	}
	
	/**
	 * Load the file from the disk
	 */
	private void load(){
		File file = getFile();
		if( !file.exists()){
			// A deleted rules file clears all rules, but lastLoadTime is not updated, so the file
			// is checked again on every call.
			exceptions.clear();
			return;
		}

		LoggingFW.log( LoggingFW.DEBUG, this, "Loading server file exceptions.");
		exceptions.clear();
		
		List lines = new ArrayList();
		if( GenericUtils.loadLinesFromFile( lines, file)){
			for( int i = 0; i < lines.size(); i++){
				ServerFileExceptionRule rule = new ServerFileExceptionRule();
				if( rule.parse( (String)lines.get( i)))
					exceptions.add( rule);
			}
		}
		lastLoadTime = System.currentTimeMillis();
	}
}
