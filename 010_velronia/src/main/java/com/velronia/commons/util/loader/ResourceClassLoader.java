package com.velronia.commons.util.loader;

import com.velronia.commons.util.ArchiveReader;

/**
 * 
 * <code>ResourceClassLoader</code> is a class loader that loads the application 
 * classes from a ZIP file in a ZIP resource.  
 * 
 *
 */
public final class ResourceClassLoader extends BaseClassLoader {

   /**
    * An object of <code>ArchiveReader</code> to facilitate reading from
    * JAR files
    */
   private ArchiveReader archive ;
   
   /**
    * Constructs an object of <code>ResourceClassLoader</code>
    * 
    * @param stName the name of the ZIP resource
    * @param parentClassLoader parent class loader
    */
   public ResourceClassLoader( String stName, ClassLoader parentClassLoader ) {
      
      super( parentClassLoader );
      
      archive = new ArchiveReader( stName ) ;
      
   }

   /**
    * Reads the class bytes from this class loader's jar "archive" file
    * 
    * @see BaseClassLoader#readClassBytes(String)
    */
	@ Override
   protected final byte [ ] readClassBytes( String name ) {

		// Converts a binary class name to its archive entry path, so "a.b.C" becomes
		// "a/b/C.class"; nested classes keep their '$' unchanged.
		String stEntry = name.replace('.', '/') + ".class" ;

		
		// The bytes come straight from the archive reader; this method adds no check on a missing
		// entry.
		return archive.readEntry( stEntry ) ;
		
   }

}
