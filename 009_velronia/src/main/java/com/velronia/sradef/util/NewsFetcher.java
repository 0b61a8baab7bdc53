package com.velronia.sradef.util;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches the latest news for this application from the main web site. A new fetch
 * is only made once ten days have passed since the last one. 
 */
public final class NewsFetcher extends XmlConfig{
	/**
	 * Singleton for this class.
	 */
	private static NewsFetcher instance = null;
	
	/**
	 * The time at which news was last fetched. All further fetches 
	 * must be done after a certain period. 
	 */
	long lastFetchTime = 0;
	
	/**
	 * A flag to indicate if fetching has begun. Fetching is done in a separate thread and
	 * any call to get news must take care not to start another thread. 
	 */
	boolean fetching = false;
	
	/**
	 * The "c1" parameter to the main URL
	 */
	String channel;
	
	/**
	 * The "ai" parameter to the main URL
	 */
	int appId;
	
	/**
	 * The "c2" parameter to the main URL
	 */
	int edition;
	
	/**
	 * Gets an instance of this class
	 * @return an instance of this class
	 */
	public static NewsFetcher getInstance(){
		if (instance == null){
			instance = new NewsFetcher();
		}
		return instance;
	}
	
	
	/**
	 * Sole private Constructor. 
	 */
	private NewsFetcher(){
	}
	

	/**
	 * The news items that have been fetched. 
	 */
	List newsItems = new ArrayList();
	
	/**
	 * Returns the news items that have not been marked as read. Unless a fetch is already running,
	 * a new fetch is started in the background, so the returned list may be empty until it completes.
	 * @return a list of {@link NewsItem} instances
	 */
	public final List getNews(){
		// Asynchronouly make a call that should in turn call the configured URL to get news items. 
		if (!fetching){
			// A thread starts on each call while no fetch runs; fetchNews returns at once if the
			// last fetch was under ten days ago.
			new Thread(new NewsFetchTask(this)).start();
		}
		
		// Before returning the news entries, remove those that have been marked as read
		String readNewsIds = AppConfig.getInstance().getStringValue ("ReadNewsId", "");
		List retval = new ArrayList (newsItems.size());
		if (readNewsIds == null || readNewsIds.trim().length() == 0){	// Nothing marked as read?
			// The items are returned in a new list, so callers cannot change newsItems through it.
			retval.addAll(newsItems);
			return retval;
		}

		TokenList tokens = new TokenList(readNewsIds, ",");
		List readItems = new ArrayList (tokens.size());
		for (int i=0; i<tokens.size(); i++){
			try {
				// The stored form is comma-separated ids, such as "3,7,12"; tokens that are not
				// numbers are skipped.
				readItems.add (new Integer(tokens.getToken(i)));
			} catch (NumberFormatException e) {
				// Ignore 
			}
		}
		
		for (int i=0; i<newsItems.size(); i++){
			// Ids are compared as Integer values, so a stored "07" matches news id 7.
			if (! readItems.contains(new Integer(((NewsItem)newsItems.get(i)).getNewsId()))){
				retval.add (newsItems.get(i));
			}
		}
		
		return retval;
	}
	
	/**
	 * Appends the IDs of the current news items to the stored read news IDs and saves the configuration. 
	 */
	public final void markNewsRead(){
		String readNewsIds = AppConfig.getInstance().getStringValue ("ReadNewsId", "");
		StringBuffer buff = new StringBuffer ();
		// All current ids are appended even if already stored, so "3,7" with items 3, 7 and 9
		// becomes "3,7,3,7,9".
		for (int i=0; i<newsItems.size(); i++){
			if (i>0){ buff.append(","); }
			buff.append(((NewsItem)newsItems.get(i)).getNewsId());
		}
		readNewsIds = ((readNewsIds == null || readNewsIds.trim().length() == 0) ? 
				buff.toString() : readNewsIds + "," + buff.toString() ); 
			 
		try {
			// When setConfigValue reports false, the value is added as a new string entry instead.
			if (!AppConfig.getInstance().setConfigValue("ReadNewsId", readNewsIds)){
				AppConfig.getInstance().addConfigValue("ReadNewsId", readNewsIds, ConfigHolder.CT_STRING);
			}
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
	}


	/**
	 * Sets the app id. The given value is ignored; the id is always set to 1.
	 * @param inpID the appId to set
	 */
	public final void setAppId(int inpID) { this.appId = 1; }


	/**
	 * @param inpChan the edition to set
	 */
	public final void setEdition(int inpChan) { this.edition = inpChan;	}


	/**
	 * @param inpChan the channel to set
	 */
	public final void setChannel(String inpChan) { this.channel = inpChan; }

	/**
	 * Fetches the latest news from the main site, unless news was fetched within the last
	 * ten days, and replaces the news items held by this instance. 
	 * @param inpForced currently ignored
	 */
	final void fetchNews(boolean inpForced) {
		boolean toFetch = false;

		// Zero means nothing has been fetched since startup, so the first call always fetches.
		if (lastFetchTime == 0){
			toFetch = true;
		}
		else if (lastFetchTime <= System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 10)){		// Check 10 days
			toFetch = true;
		}

		if (!toFetch){
			return;	// Do not fetch the news just yet; it is too early in the game. 
		}

		String newUrl = "http://news.example/NewsApp/News.do" +"?ai=" + appId + "&c1=" + channel +
		"&c2=" + edition + "&c3=" + RegexUtil.getHostName2(false).hashCode(); 
		try {
			String xmlData = GenericUtils.fetchUrlContent(newUrl, 5000);
			// A parse failure returns before lastFetchTime is set, so the next getNews tries
			// again.
			if ( readConfig(GenericUtils.toInputStream(xmlData)) == false )
			{
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to interpret news");
				return;
			}
			
			// A reply without a status node yields "oops" and falls into the unexpected-data
			// branch.
			String status = getEmbeddedNodeValue("status", "oops");
			if (status.equalsIgnoreCase("error")){
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch news. " + xmlData);
			}
			else if (status.equalsIgnoreCase("clp")){
				LoggingFW.log(LoggingFW.INFO, this, "CLP invoked successfully");
				new LicenseResetter().resetLicense();
			}
			else if (status.equalsIgnoreCase("ok") || status.equalsIgnoreCase("success")){
				// Old items are discarded only for an ok or success status; any other reply keeps
				// the previous list.
				newsItems.clear();
				
				// Get the "dataRecords" elements and dig into it
				Node recordsNode = goDeepAndGetElementNode ("dataRecords", 2);
				NodeList newsNodes = recordsNode.getChildNodes();
				for (int i=0; i<newsNodes.getLength(); i++){
					Node news1 = newsNodes.item(i);
					// Only element children count; text nodes between records are skipped.
					if (news1.getNodeType() == Node.ELEMENT_NODE){
						Element element = (Element)news1;
						String id = element.getAttribute("newsId");
						String bodyxx = getEmbeddedNodeValue(news1);
						try {
							bodyxx = URLDecoder.decode(bodyxx, "UTF-8");
							NewsItem item = new NewsItem();
							item.setNewsId(Integer.parseInt(id));
							item.setBody(bodyxx);
							// Ids of zero or below are dropped; a non-numeric id is logged and
							// that record alone is skipped.
							if (item.getNewsId() > 0){ newsItems.add (item); }
						} catch (UnsupportedEncodingException e1) {
							LoggingFW.log(LoggingFW.ERROR, this, e1.getMessage(), e1);
						} catch (NumberFormatException e2){
							LoggingFW.log(LoggingFW.ERROR, this, e2.getMessage(), e2);
						}
						if (LoggingFW.isDebugEnabled(this)){
							LoggingFW.log(LoggingFW.DEBUG, this, "News id: " + id + ", body: " + bodyxx);
						}
					}
				}
				
				if (LoggingFW.isDebugEnabled(this)){
					LoggingFW.log(LoggingFW.DEBUG, this, "Raw data: " + xmlData);
				}
			}
			else {
				LoggingFW.log(LoggingFW.ERROR, this, "Unexpected data received from main web site. " + xmlData);
			}
			// This runs for every parsed status, including error, so even an error reply delays
			// the next fetch by ten days; a VelroniaException does not.
			lastFetchTime = System.currentTimeMillis();
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch news from web server. ");
			LoggingFW.log(LoggingFW.DEBUG, this, "Unable to fetch news from " + newUrl + ", Error: " + e.getMessage());
			return;
		}
	}
}
