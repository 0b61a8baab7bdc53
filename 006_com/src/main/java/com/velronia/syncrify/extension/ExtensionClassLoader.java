package com.velronia.syncrify.extension;

import com.velronia.archive.PatternFilenameFilter;
import com.velronia.logging.Logger2;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads extension JAR files from the extlibs folder
 *
 */
public final class ExtensionClassLoader {
	
	/**
	 * Lazy singleton without synchronization; concurrent first calls to getInstance can build more
	 * than one instance.
	 */
	private static ExtensionClassLoader instance=null;
	
	/**
	 * @return Singleton
	 */
	public static ExtensionClassLoader getInstance() {
		if ( instance == null ) {
			instance = new ExtensionClassLoader();
		}
		return instance;
	}

	private URLClassLoader loader;
	private int jarCount=0;
	
	/**
	 * Default constructor is private, singleton pattern
	 */
	private ExtensionClassLoader() {
		URL[] urls = collectJarUrls();
		// loader stays null when there are no JARs, and loadClass then throws
		// ClassNotFoundException.
		if ( urls != null && urls.length != 0) {
			// The folder is scanned a second time here, so the URLs can differ from the urls
			// checked above.
			loader = new URLClassLoader( collectJarUrls(), ClassLoader.getSystemClassLoader());
		}
	}
	
	/**
	 * Finds JAR files in the extlibs folder and create array of URL objects
	 * 
	 * @return Array of URL objects
	 */
	private URL[] collectJarUrls() {
		// The folder can be overridden with the ext.libs.path system property; a relative path is
		// resolved against the working directory.
		String path = System.getProperty("ext.libs.path", "extlibs");

		File f = new File( path );
		if ( !f.exists()) {
			return null;
		}
		
		// Find all the jar files in the extensions folder
		PatternFilenameFilter filter = new PatternFilenameFilter();
		filter.addInclude(".jar");
		File[] jars = f.listFiles( filter );
		if (jars == null || jars.length == 0) {
			return null;
		}

		// Create an array of URL objects from JAR file objects and return them
		URL[] urls = new URL[jars.length];
		for ( int i=0; i<jars.length; i++) {
			try {
				urls[i] = jars[i].toURI().toURL();
				jarCount++;
			} catch (MalformedURLException e) {
				Logger2.log( 40000, this, "Unable to load JAR file. " + e.getMessage() );
				// A single bad JAR discards every URL and resets the count, so no extensions load
				// at all.
				jarCount=0;
				return null;
			}
		}
		return urls;
	}
	
	/**
	 * Creates the Class instance given the class name. 
	 * 
	 * @param className Class name
	 * @return Class object with the requested fully qualified class
	 * @throws ClassNotFoundException Thrown if either the class loader is not initialized or class is not found
	 */
	public final Class loadClass(String className) throws ClassNotFoundException {
		Class retval;
		if (loader == null) {
			throw new ClassNotFoundException( "Class " + className + " not found. Extension class loader is null");
		}
		try {
			// Initializes the class while loading it, so its static initializers run here.
			retval = Class.forName( className, true, loader );
		} catch (ClassNotFoundException e) {
			throw e;
		}
		return retval;
	}
}
