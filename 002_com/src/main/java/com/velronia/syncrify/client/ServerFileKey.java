package com.velronia.syncrify.client;

public final class ServerFileKey {
	private String excludedFileName;
	private String serverPath;
	
	/**
	 * A null excluded name never equals anything, not even itself. A null server path matches only
	 * another null path. hashCode is derived from the same two fields, so equal keys land in the
	 * same hash bucket.
	 */
	@Override
	public final boolean equals (Object anotherKey) {
		if (anotherKey instanceof ServerFileKey) {
			ServerFileKey otherServerFile = (ServerFileKey) anotherKey;
			if (excludedFileName == null) return false;
			if (serverPath == null && otherServerFile.serverPath == null)
				return excludedFileName.equals(otherServerFile.excludedFileName);
			if (serverPath == null) return false;
			return (excludedFileName.equals(otherServerFile.excludedFileName) &&
					serverPath.equals(otherServerFile.serverPath));
		} else {
			return false;
		}
	}
	
	@Override
	public final int hashCode () {
		int result = (excludedFileName == null) ? 0 : excludedFileName.hashCode();
		return 31 * result + ((serverPath == null) ? 0 : serverPath.hashCode());
	}
	
	public final String getExcludedFileName() {
		return excludedFileName;
	}
	public final String getServerPath() {
		return serverPath;
	}
	public final void setExcludedFileName(String pattern) {
		this.excludedFileName = pattern;
	}
	public final void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}
	
	@Override
	public final String toString () {
		// Example: path "/a" and name "*.tmp" give "/a-*.tmp"; with no path only the name is
		// returned.
		if (serverPath == null)
			return excludedFileName;
		else
			return serverPath + "-" + excludedFileName;
	}
}
