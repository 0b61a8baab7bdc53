package com.velronia.syncrify.client;

import java.io.File;
import java.io.IOException;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;

/**
 * Adapter to create VSS shadow volumes through a native library.
 */
public class VSSAdapter {

	/**
	 * Public and static, but nothing shown here reads or sets it.
	 */
	public static boolean initialized = false;

	protected native boolean VSSJNI_initialize(boolean backup, boolean disableWriters);
	protected native int VSSJNI_releaseVolume(int id);
	/**
	 * The native create call returns the shadow index, and entry.hasCode() decides whether it
	 * succeeded.
	 */
	protected native int VSSJNI_createVolume(String volumeName); // Return index of the shadow
	protected native String VSSJNI_getVolumeShadowPath(int volumeId);
	protected native String VSSJNI_getErrorMessage(int errorCode); // Using errorCode, return error message
	
	/**
	 * Program to do a simple verification of VSS interface. 
	 */
	public static void main(String[] args) {
		VSSAdapter vssa = new VSSAdapter();
		try {
			String sourceFolderPath = CommonUtils.prompt("Source Folder:", "C:\\Test");
			String targetFolderPath = CommonUtils.prompt("Target Folder:", "F:\\Test");
			if (sourceFolderPath.length()==0 ||targetFolderPath.length()==0) {
				System.err.println("Source and/or target folder cannot be left blank.");
				return;
			}
			if (sourceFolderPath.equalsIgnoreCase("x") || targetFolderPath.equalsIgnoreCase("x")) return;

			File sourceFolder = new File(sourceFolderPath);
			File targetFolder = new File(targetFolderPath);
			
			if (!sourceFolder.exists()) {
				System.err.println("Source folder not found. ");
				return;
			}
			if (!targetFolder.exists()) {
				if (!targetFolder.mkdirs()) {
					System.err.println("Unable to create target folder: " + targetFolder.getAbsolutePath());
					return;
				}
			}

			System.out.println("Initializing... (this can take a while if the services are not running)");
			vssa.initialize(true, true);
			System.out.println("Creating shadow volume... (this can take a while, ~5-30secs)");
			// This runs after initialize, which loads the native library. The native methods
			// cannot be linked before that.
			ResponseStatus entry = vssa.createVSSVolume(sourceFolder);

			// Print values
			System.out.println("ID : " + entry.getCode());
			System.out.println("Original path: " + entry.getMessage());
			System.out.println("Shadow path: " + entry.getTitle());

			// Copy files from the shadow volume
			File vssFolder = new File(entry.getTitle());
			
			System.out.println("listing files...");
			try {
				CommonUtils.copyDirectory(vssFolder, targetFolder, null, true);
			} catch(IOException ex) {
				System.err.println("Unable to copy. " + ex.getMessage());
			}
			
			// Reached even if the copy fails, since that IOException is caught above. An exception
			// thrown earlier skips the release.
			vssa.releaseVSSVolume(entry);

		} catch (ClientException ex) {
			System.out.print(ex);
		}
	}


	/**
	 * Creates a shadow volume for the given directory and returns an entry
	 * holding its index, original path and shadow path.
	 */
	public ResponseStatus createVSSVolume(File f) throws ClientException {
		// Only directories are accepted. The message holds the original path and the title holds the
		// shadow path.
		if (!f.isDirectory()) throw new ClientException("Input path should be a directory");
		ResponseStatus entry = new ResponseStatus();

		entry.setCode(VSSJNI_createVolume(f.getAbsolutePath()));
		if (!entry.hasCode()) 
			throw new ClientException(VSSJNI_getErrorMessage(-1));

		// Otherwise all went well, update the entry
		entry.setMessage(f.getAbsolutePath());
		entry.setTitle(VSSJNI_getVolumeShadowPath(entry.getCode()));
		return entry;
	}
	
	/**
	 * Loads the native library matching the OS and initializes VSS
	 */
	public void initialize(boolean disableWriters, boolean forBackup) throws ClientException {

		String arch = System.getProperty("os.arch").toLowerCase();
		String osName = System.getProperty("os.name").toLowerCase();
		// Only an exact "x86" counts as 32-bit. Every other architecture gets the 64-bit library.
		boolean is32bit = arch.equals("x86");
		
		String libName;
		// Exact OS name matches pick dedicated libraries. Every other OS uses the generic one.
		if (osName.equals("windows xp")) {
			libName = is32bit? "VSSAdapterLibXP32" : "VSSAdapterLibXP64";
		} else if (osName.equals("windows 2003")) {
			libName = is32bit? "VSSAdapterLibW200332" : "VSSAdapterLibW200364";
		} else {
			libName = is32bit? "VSSAdapterLib32" : "VSSAdapterLib64";
		}

		ActivityLog.log(ActivityLog.DEBUG, this, "OS: " + osName + " arch: " + arch + ", loading: " + libName);
		
		try {
			System.loadLibrary(libName);
		} catch (Throwable ex) {
			throw new ClientException("Unable to load " + libName + ". " + ex.getMessage());
		}

		// The arguments go in the order of this method's own parameters. The native signature
		// names the first parameter backup, so the order matters.
		if (!VSSJNI_initialize(disableWriters, forBackup)) 
			throw new ClientException(VSSJNI_getErrorMessage(-1));
	}
	
	/**
	 * Release a mapped volume corresponding to given ResponseStatus
	 */
	public void releaseVSSVolume(ResponseStatus e) {
		VSSJNI_releaseVolume(e.getCode());
	}
}
