package com.velronia.syncrify.client;

import java.io.File;

/**
 * Turns a path shown in the client's windows into the full path of the file on this machine.
 */
public final class PathResolver {

	/**
	 * @return	The absolute path, with "." and ".." steps removed
	 */
	public final String resolve(String path) {
		return new File(path).getAbsoluteFile().toPath().normalize().toString();
	}
}
