package com.velronia.syncrify.path;

import java.io.File;

/**
 * This is class is the base implementation for path transformation. 
 * The default implementation is a no-operation.
 * <BR>
 * This class may be extended to customize path transformation.
 */
public class PathTransformer {
	/**
	 * Transforms the given file/folder path. Has no effect in default implementation
	 * @param file File or folder
	 * @return Transformed path as file/folder object
	 */
	public File transform(File file){
		// Returns the same object it was given, so callers may get back the instance they passed
		// in.
		return file;		
	}
}
