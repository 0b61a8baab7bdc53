/*
 * Builds one class loader over the JAR files in the extension library directory and loads classes
 * through it. The first getInstance call scans the directory once. loadClass then resolves names
 * against those JARs, with the system class loader as the parent.
 */
package com.velronia.syncrify.c;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public final class ExtensionLoader{
	
	private URLClassLoader loader;
	private static ExtensionLoader instance = null;
	private int jarCount = 0;
	
	public static File getExtLibsDir(){
		// The ext.libs.path system property overrides the relative default, which resolves against
		// the working directory.
		String dir = System.getProperty( "ext.libs.path", "extlibs"); // Local subdir
		return new File( dir);
	}
	public static ExtensionLoader getInstance(){
		if ( instance == null)
			instance = new ExtensionLoader();
		return instance;
	}
	private ExtensionLoader(){
		URL urls[] = collectJarUrls();
		// With no directory or no JARs the loader stays null, and every loadClass call throws
		// ClassNotFoundException.
		if ( urls == null || urls.length == 0) return;
		this.loader = new URLClassLoader( urls, ClassLoader.getSystemClassLoader());
	}
	private URL[] collectJarUrls(){
		File dir = getExtLibsDir();
		if ( !dir.exists()) return null;
		
		FileNameFilter fnf = new FileNameFilter();
		fnf.addInclude( ".jar");
		
		File[] files = dir.listFiles( fnf);
		if ( files == null || files.length == 0) return null;
		URL urls[] = new URL[ files.length];
		for ( int i=0;i<files.length;i++){
			try{
				urls[i] = files[i].toURI().toURL();
				this.jarCount++;
			}catch( MalformedURLException e){
				LoggingFW.log(  LoggingFW.ERROR, this, "Unable to load JAR file. " + e.getMessage());
				// One bad file discards the whole list: the count goes back to 0 and no loader is
				// built.
				this.jarCount = 0;
				return null;
			}
		}
		return urls;
	}
	/**
	 * @return Returns the jarCount.
	 */
	public final int getJarCount() {
		return this.jarCount;
	}
	/*
	 Loads a class from the JARs found in the extension library directory.
	 */
	public final Class loadClass( String className) throws ClassNotFoundException{
		if ( this.loader == null) throw new ClassNotFoundException( "Class " + className + " not found. Extension class loader is null");
		// Passing true runs the class's static initializers when it loads.
		return Class.forName( className, true, this.loader);
	}
}
