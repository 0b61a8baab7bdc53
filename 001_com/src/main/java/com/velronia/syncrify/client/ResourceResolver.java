package com.velronia.syncrify.client;

/**
 * Finds the translated variant of a bundled resource (a page or template) for the client's
 * language: "/resources/Page.htm" becomes "/resources/Page_de.htm" where that one ships.
 */
public final class ResourceResolver {

	/**
	 * @return the name of the resource in the client's language, or the given name when there is
	 * no such variant
	 */
	public final String resolve(String path) {
		String localeSuffix = Messages.getInstance().getLocaleSuffix(false);
		if (localeSuffix == null || localeSuffix.trim().length() == 0) {
			return path;
		}
		int dotInx = path.lastIndexOf('.');
		if (dotInx == -1) {
			return path;
		}
		String localized = path.substring(0, dotInx) + localeSuffix + path.substring(dotInx);
		return getClass().getResource(localized) == null ? path : localized;
	}
}
