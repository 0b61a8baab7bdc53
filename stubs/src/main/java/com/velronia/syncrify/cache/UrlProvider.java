package com.velronia.syncrify.cache;

/**
 * Stand-in for the provider of the addresses of the maker's online services (the licence and
 * update server that UpdateChecker posts to). Those hosts can't be reached from here and no
 * setting names them, so no address is given: getUrl answers null and the request fails as it
 * would offline.
 */
final class UrlProvider {

	private static UrlProvider instance = null;

	private UrlProvider() {
	}

	static synchronized UrlProvider getInstance() {
		if (instance == null) {
			instance = new UrlProvider();
		}
		return instance;
	}

	/**
	 * @param service which service of the maker
	 * @param secure whether the secure address is wanted
	 * @return the address; null, as none is known here
	 */
	static String getUrl(int service, boolean secure) {
		return null;
	}
}
