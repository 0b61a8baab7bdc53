package com.velronia.syncrify.client;

import java.io.File;

/**
 * The classes implementing this interface carry out an operation on a file.
 */
public interface FileOperation {

	/**
	 * Carries out the operation on the given files, collecting errors in the buffer
	 */
	boolean execute(File oldFile, File newFile, StringBuffer errorCollector);

}
