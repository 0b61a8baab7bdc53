/*
 * Wraps a native library that creates shadow volumes for a folder. initialize must run first,
 * because it loads the platform library and starts the native side. createVSSVolume then returns a
 * ResponseStatus whose code is the shadow id, whose message is the source path and whose title is
 * the shadow path, and releaseVSSVolume frees that id. main runs this sequence to copy a folder
 * from its shadow.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.IOException;

public class VSSAdapter {
	
	public static boolean initialized=false;
	
	/**
	 * These native methods only bind after initialize has loaded the library; calling one earlier
	 * throws UnsatisfiedLinkError.
	 */
	protected native boolean VSSJNI_initialize( boolean bIncludeWriters, boolean bIncludeProviders );
	protected native int VSSJNI_createVolume( String volume );
	protected native int VSSJNI_releaseVolume( int id );
	protected native String VSSJNI_getVolumeShadowPath( int id );
	protected native String VSSJNI_getErrorMessage( int id );
	
	public static void main( String[] args ) {
		VSSAdapter adapter = new VSSAdapter();
		try {
			String srcFolder = CommonUtils.prompt( "Source Folder:", "C:\\Test");
			String tgtFolder = CommonUtils.prompt( "Target Folder:", "F:\\Test");
			// A blank answer ends the run with an error, and "x" in either prompt ends it without
			// a message.
			if ( srcFolder.length()==0 || tgtFolder.length()==0) {
				System.err.println("Source and/or target folder cannot be left blank.");
				return;
			} else if ( srcFolder.equalsIgnoreCase("x") || tgtFolder.equalsIgnoreCase("x")) {
				return;
			}

			File src = new File(srcFolder);
			File tgt = new File(tgtFolder);

			if ( !src.exists()) {
				System.err.println("Source folder not found. ");
				return;
			}
			// A missing target folder is created together with its parent folders.
			if ( !tgt.exists()) {
				if ( !tgt.mkdirs() ) {
					System.err.println("Unable to create target folder: " + tgt.getAbsolutePath());
					return;
				}
			}

			System.out.println("Initializing... (this can take a while if the services are not running)");
			adapter.initialize(true, true);
			System.out.println("Creating shadow volume... (this can take a while, ~5-30secs)");
			ResponseStatus shadow = adapter.createVSSVolume(src);
			System.out.println("ID : " + shadow.getCode());
			System.out.println("Original path: " + shadow.getMessage() );
			System.out.println("Shadow path: " + shadow.getTitle() );
			
			// The copy reads from the shadow path held in title, not from the source folder.
			File shd = new File( shadow.getTitle() );
			System.out.println("listing files...");
			
			try {
				CommonUtils.copyDirectory(shd, tgt, null, true);
			} catch (IOException e) {
				System.err.println("Unable to copy. " + e.getMessage() );
			}
			
			// This line is reached even when the copy fails, because that IOException is caught
			// just above.
			adapter.releaseVSSVolume(shadow);
			
		} catch( ClientException ce) {
			System.out.print( ce );
		}
	}
	
	

	public ResponseStatus createVSSVolume( File inDir ) throws ClientException {
		// Only directories are accepted, so a plain file path fails before any native call.
		if ( !inDir.isDirectory()) {
			throw new ClientException( "Input path should be a directory");
		}
		
		ResponseStatus retval = new ResponseStatus();
		
		int code = this.VSSJNI_createVolume( inDir.getAbsolutePath() );
		retval.setCode( code );
		// When hasCode reports no usable code, the text from VSSJNI_getErrorMessage(-1) becomes
		// the exception message.
		if ( !retval.hasCode()) {
			throw new ClientException( this.VSSJNI_getErrorMessage(-1) );
		}
		retval.setMessage( inDir.getAbsolutePath() );
		retval.setTitle( this.VSSJNI_getVolumeShadowPath(retval.getCode()));
		
		return retval;
	}
	
	
	public void initialize( boolean flag1, boolean flag2) throws ClientException {
		boolean retval;
		String libName;
		String arch = System.getProperty("os.arch").toLowerCase();
		String osName = System.getProperty("os.name").toLowerCase();
		// Any arch other than "x86" picks a 64-bit name; for example "amd64" on a newer Windows
		// loads VSSAdapterLib64.
		boolean is32Bit = arch.equals("x86");

		// This is an exact match on the lowercased os.name, so "Windows XP" selects an XP library
		// and every other name falls to the generic one.
		if ( osName.equals( "windows xp")) {
			libName = is32Bit ? "VSSAdapterLibXP32" : "VSSAdapterLibXP64";
		} else if ( osName.equals("windows 2003")){
			libName = is32Bit ? "VSSAdapterLibW200332" : "VSSAdapterLibW200364";
		} else {
			libName = is32Bit ? "VSSAdapterLib32" : "VSSAdapterLib64";
		}

		Logger2.log( 10000, this, "OS: " + osName + " arch: " + arch + ", loading: " + libName);

		// Load the library first
		try {
			System.loadLibrary( libName );
		} catch ( Throwable th) {
			throw new ClientException( "Unable to load " + libName + ". " + th.getMessage());
		}
		
		// flag1 and flag2 go to the native bIncludeWriters and bIncludeProviders parameters, in
		// that order.
		retval = this.VSSJNI_initialize( flag1, flag2 );
		if ( !retval ) {
			throw new ClientException( this.VSSJNI_getErrorMessage(-1) );
		}
	}
	
	
	
	public void releaseVSSVolume( ResponseStatus s ) {
		// The native release result is discarded.
		this.VSSJNI_releaseVolume( s.getCode());
	}
}
