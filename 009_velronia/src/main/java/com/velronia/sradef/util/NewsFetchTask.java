package com.velronia.sradef.util;

/**
 * Runs a news fetch of a {@link NewsFetcher} in a separate thread and marks
 * the fetcher as busy while the fetch is running. 
 */
final class NewsFetchTask implements Runnable{

	/**
	 * A constructor that takes the news instance to which this task
	 * is associated with. 
	 * @param inpFetcher the fetcher to which this task is associated with
	 */
	NewsFetchTask(NewsFetcher inpFetcher){
		fetcher = inpFetcher;
	}
	
	/**
	 * The instance to which this instance is associated with. 
	 */
	private NewsFetcher fetcher;
	
	/**
	 * Sets the fetching flag, lets the fetcher fetch the news and clears the flag again.
	 */
	public final void run() {
		// getNews starts no further thread while this is true; it is cleared only when fetchNews
		// returns normally.
		fetcher.fetching = true;
		fetcher.fetchNews(false);
		fetcher.fetching = false;
	}
}
