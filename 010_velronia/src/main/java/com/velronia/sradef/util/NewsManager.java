package com.velronia.sradef.util;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.GenericUtils;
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
 * Lazily created single instance that caches fetched news items and the time of the last fetch
 * attempt.
 */
public final class NewsManager extends XmlConfig {

	private static NewsManager instance = null;

	/**
	 * @return an instance NewsManager
	 */
	public static NewsManager getInstance() {
		if ( instance == null) instance = new NewsManager();
		return instance;
	}

	private int channelId;

	/**
	 * Time when news was last fetched from the news server
	 */
	private long lastFetchTime = 0L;
	private List newsItems = new ArrayList();

	/**
	 * Keep private
	 */
	private NewsManager() {}

	/**
	 * Access this method to get all news items. It ensures that the news items
	 * are fresh and that they are not marked 'read'
	 * @return news items that are not marked 'read'
	 */
	public final List getNews() {
		// A fetch happens only when none has been made yet or the last one is at least 10 days old
		// (10 × 86,400,000 = 864,000,000 ms). Otherwise the cached items are used.
		if ( lastFetchTime == 0 || lastFetchTime <= System.currentTimeMillis() - NEWS_FETCH_INTERVAL_DAYS * ONE_DAY_MS) {

			String urlStr = NEWS_URL_ROOT;
			// Fields that were never set go out as their defaults: appId as 0, and an unset
			// newsClientId as the text "null".
			urlStr += "?ai=" + appId + "&c1=" + newsClientId + "&c2=" + channelId;
			// c3 carries only the hash of the host name, not the name itself.
			int hashCode = RegexUtil.getHostName2( false).hashCode();
			urlStr += "&c3=" + hashCode;
			try {
				String response = GenericUtils.fetchUrl( urlStr);

				if ( ! readConfig( GenericUtils.toXml( response))) { LoggingFW.log(	LoggingFW.ERROR, this, "Unable to interpret news"); }
				else {	
					// A reply with no status node yields "oops", which falls into the
					// unexpected-data branch below.
					String status = getEmbeddedNodeValue( "status", "oops");
					if ( status.equalsIgnoreCase( "error")) {
						LoggingFW.log(	LoggingFW.ERROR, this, "Unable to fetch news. " + response);
						// Error and unexpected replies still stamp lastFetchTime, so the next
						// attempt waits a full interval. A VelroniaException leaves the time
						// unchanged, so the next call tries again.
						lastFetchTime = System.currentTimeMillis();

					} else if ( status.equalsIgnoreCase( "ok") || status.equalsIgnoreCase( "success")) {
						// Old items are dropped only on an ok or success status. Any other reply
						// keeps the previous list.
						newsItems.clear();
						Node datarecordsNode = goDeepAndGetElementNode( "dataRecords", 2);
						NodeList nl = datarecordsNode.getChildNodes();
						for ( int i=0; i < nl.getLength(); ++i) {
							Node n = nl.item( i);
							// Skips the text nodes, such as whitespace, that lie between
							// dataRecord elements.
							if ( n.getNodeType() != Node.ELEMENT_NODE ) continue;

							// Process each record. There will be several dataRecord
							Element rec = ( Element)n;
							String newsId = rec.getAttribute( "newsId");
							String body = getEmbeddedNodeValue( n);
							try {
								body = URLDecoder.decode( body, "UTF-8");
								NewsItem nwItem = new NewsItem();
								nwItem.setNewsId( Integer.parseInt( newsId));
								nwItem.setBody( body);
								// An id of zero or less is dropped. A non-numeric id throws
								// NumberFormatException, so that record is logged and skipped.
								if ( nwItem.getNewsId() > 0) newsItems.add( nwItem);

							} catch ( UnsupportedEncodingException e) {
								LoggingFW.log(	LoggingFW.ERROR, this, e.getMessage(), e);
							}
							catch ( NumberFormatException e) {
								LoggingFW.log(	LoggingFW.ERROR, this, e.getMessage(), e);
							}
							if ( LoggingFW.isDebugEnabled( this)) LoggingFW.log(	LoggingFW.DEBUG, this, "News id: " + newsId + ", body: " + body);
						}
						if ( LoggingFW.isDebugEnabled( this)) LoggingFW.log(	LoggingFW.DEBUG, this, "Raw data: " + response);

						lastFetchTime = System.currentTimeMillis();
					} else {
						LoggingFW.log(	LoggingFW.ERROR, this, "Unexpected data received from main web site. " + response);
						lastFetchTime = System.currentTimeMillis();
					}
				}
			} catch ( VelroniaException e) {
				LoggingFW.log(	LoggingFW.ERROR, this, "Unable to fetch news from web server. ");
				LoggingFW.log(	LoggingFW.DEBUG, this, "Unable to fetch news from " + urlStr + ", Error: " + e.getMessage());
			}
		}

		// Build the list of news items and return
		String readNewsId = AppConfig.getInstance().getStringValue("ReadNewsId", "");
		// Always a fresh list, so callers can change it without touching the cache.
		List tempNews = new ArrayList( newsItems.size());
		if ( readNewsId == null || readNewsId.trim().length() == 0) {
			tempNews.addAll( newsItems);

		} else {
			DelimitedString strVsrNewsId = new DelimitedString( readNewsId, ",");
			List readNewsIds = new ArrayList( strVsrNewsId.getCount());
			// convert to int
			for ( int i=0; i < strVsrNewsId.getCount(); ++i) {
				try {
					// Entries in ReadNewsId that are not numbers are ignored.
					readNewsIds.add( new Integer( strVsrNewsId.getToken( i)));

				} catch (NumberFormatException ex) {
				}
			}

			// Loop through the fresh set of news items from web server. If the news item
			// is already there in the read list, skip otherwise add to the list the to be returned
			for ( int i=0; i < newsItems.size(); ++i) {
				if ( ! readNewsIds.contains( new Integer( ((NewsItem)newsItems.get( i)).getNewsId()))) {
					tempNews.add( newsItems.get( i));
				}
			}
		}

		return tempNews;
	}

	/**
	 * Marks all visible news as read and saves list of news item IDs in config
	 */
	public final void markNewsRead() {
		// Every cached id is appended, including ones already stored. For example, a stored "3,5"
		// with cached items 5 and 7 becomes "3,5,5,7".
		String readNewsId = AppConfig.getInstance().getStringValue("ReadNewsId", "");
		// Ok prepare list of news id that are being marked 'read' now
		StringBuffer sb = new StringBuffer();
		for ( int i=0; i < newsItems.size(); ++i) {
			if ( i > 0) sb.append(",");
			sb.append(((NewsItem)newsItems.get( i)).getNewsId());
		}
		String newsIds = "";
		if ( readNewsId == null || readNewsId.trim().length() == 0) {
			newsIds = sb.toString();
		} else {
			newsIds = readNewsId + "," + sb.toString();
		}

		// Now save the list of news ids in the Config table
		try {
			// If the value cannot be set, the key is added as a new string entry before the config
			// is saved.
			if ( ! AppConfig.getInstance().setConfigValue("ReadNewsId", newsIds)) { AppConfig.getInstance().addConfigValue("ReadNewsId", newsIds, ConfigHolder.CT_STRING); }
			AppConfig.getInstance().saveConfig();

		} catch ( InvalidInputException e) {
			LoggingFW.log(	LoggingFW.ERROR, this, e.getMessage(), e);
		}
	}

	private static final String AI = "1";

	private static final String NEWS_URL_ROOT = "http://vendor.example/WebApp/News.do";

	/**
	 * One day in milliseconds
	 */
	private static final long ONE_DAY_MS = 24*60*60*1000;

	/**
	 * How many days between attempts to fetch news
	 */
	private static final long NEWS_FETCH_INTERVAL_DAYS = 10;

	/**
	 * Application ID sent as "ai" when fetching news
	 */
	private int appId;

	/**
	 * Client ID sent as "c1" when fetching news
	 */
	private String newsClientId;

	/**
	 * Sets the client ID sent as "c1" when fetching news from the web server
	 * @param newsClientId
	 */
	public final void setNewsClientId( String newsClientId) {
		this.newsClientId = newsClientId;
	}

	public final void setDefaultAppId( int i) { appId = Integer.parseInt( AI); }

	/**
	 * Sets the channel ID sent as "c2" when fetching news from the web server
	 * 
	 * @param channelId
	 */
	public final void setChannelId( int channelId) {
		this.channelId = channelId;
	}
}
