package com.velronia.syncrify.client.service;

/**
 * Indicates the outline of methods in the main service class
 */
public interface ServiceLauncher  {
								
	/**
	 * These values are fixed when the interface is first initialized, so the properties must be
	 * set before then.
	 */
	String SERVICE_NAME =System.getProperty("control.panel.service.name", "BMService");
	
	String SERVICE_DESC = System.getProperty("control.panel.service.desc", "Backup Monitor Service");
	
	String SERVICE_EXE = System.getProperty("control.panel.service.exe", "BMService.exe");
	
	String CLIENT_JAR_NAME = System.getProperty("syncrify.client.jar.name", "clientRT.jar");
	
	String CLIENT_JAR_TEMPLATE = System.getProperty("syncrify.client.jar.tmpl", "clientRT.tmpl");	
		
	String LOADER_JAR_NAME = System.getProperty("loader.jar.name", "Loader.jar");
	
	/**
	 * Folder names are fixed and cannot be changed through properties.
	 */
	String PATCHES_FOLDER = "patches";
	
	String REQUIRED_LIBS_FOLDER = "reqLibs";
	
	String STATVIEWER_LIBS_FOLDER = "svLibs";
	
	public abstract String hello();
	
	/**
	 * Runs the Syncrify Client in interactive mode
	 */
	public abstract void runInteractively(String [] args);
	
	/**
	 * Starts the Syncrify Client itself
	 */
	public abstract void startService();
	
	/**
	 * Stops the Syncrify Client
	 */
	public abstract void stopService();
	
}
