package com.velronia.syncrify.extension;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from third-party jar files kept in the extension libraries
 * folder. The folder can be set with the ext.libs.path system property.
 */         

public final class ExtensionClassLoader {

    /**
     * The single instance, created on first call to getInstance.
     */
    private static ExtensionClassLoader extLibsDir = null;
    /**
     * Stays null when no jar URLs are found, and loadClass then always throws.
     */
    private URLClassLoader loader;
    private int jarCount = 0;
    
    /**
     * Returns the folder where the jar files are kept for extending Syncrify
     * @return extLibsDir
     */
    public static File getExtLibsDir() {
        // The relative default "extlibs" resolves against the working directory of the process.
        return new File(System.getProperty("ext.libs.path", "extlibs"));
    }
    
    /**
     * Returns the single instance of this class loader
     * @return the instance
     */
    public static ExtensionClassLoader getInstance() {
        // The folder is scanned only once, when the instance is built, so jars added later are not
        // seen by this instance.
        if (extLibsDir == null) {
            extLibsDir = new ExtensionClassLoader();
        }
        return extLibsDir;
    }
    
    private ExtensionClassLoader() {
        URL[] urls = findJarUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        // The system class loader is the parent, so classes it can see are found there before the
        // extension jars.
        loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
    }
    
    /**
     * Create an array of URLs, one for each jar file. 
     * 
     * @return the URLs, or null if there are none
     */
    private URL[] findJarUrls() {
        File extLibsDir = getExtLibsDir();
        if (!extLibsDir.exists()) {
            return null;
        }
        
        FileNameFilter filter = new FileNameFilter();
        filter.addInclude(".jar");
        
        File[] fileList = extLibsDir.listFiles(filter);
        // listFiles returns null on an I/O error, which is handled the same as an empty folder.
        if (fileList == null || fileList.length == 0) {
            return null;
        }
        URL[] urlList = new URL[fileList.length];
        for (int i=0; i < fileList.length; i++) {
            try {
                urlList[i] = fileList[i].toURI().toURL();
                jarCount++;                
            } catch (MalformedURLException e) {
                LoggingFW.log(LoggingFW.ERROR, this, "Unable to load JAR file. " + e.getMessage());
                // One bad URL discards every jar: the count goes back to 0 and no loader is built.
                jarCount = 0;
                return null;
            }
        }
        return urlList;
    }


    /**
     * Returns the number of jar files found
     * @return Returns the jar count.
     */
    public final int getJarCount() {
        return jarCount;
    }
    
    /**
     * Loads a class from the extension jar files.
     * 
     * @param className
     * @return the loaded class
     * @throws ClassNotFoundException
     */
    public final Class loadClass(String className) throws ClassNotFoundException {
        if (loader != null) {
            // Passing true initialises the class on load, which runs its static initialisers.
            return Class.forName(className, true, loader);
        }
        throw new ClassNotFoundException("Class " + className + " not found. Extension class loader is null");
    }
    
}
