package com.velronia.sradef.util;

/**
 * Instances of this class will wrap a news body and an id. 
 * The body is supposed to be in HTML format. 
 */

public final class NewsItem {
	/**
	 * The unique news id
	 */
	private int newsId;
	
	/**
	 * The news info in HTML format
	 */
	private String body;
	
	/**
	 * Gets the news id 
	 * @return the news id
	 */
	public final int getNewsId(){ return newsId; }

	/**
	 * Gets the news body
	 * @return the news body
	 */
	public final String getBody() {	return body; }

	/**
	 * Sets the news id
	 * @param inpNewsId the newsId to set
	 */
	public final void setNewsId(int inpNewsId) { this.newsId = inpNewsId; }

	/**
	 * Sets the news body
	 * @param inpBody the body to set
	 */
	public final void setBody(String inpBody) { this.body = inpBody; }

}
