package com.velronia.syncrify.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.util.NewsFetcher;
import com.velronia.sradef.util.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsPaper extends SyncrifyHandler {

	/**
	 * "st=proceed" (any case) skips showing the news.
	 */
	protected void dealWithIt() {

		// User wants news to be marked read and proceed after viewing...
		String param = request.getParameter("st");
		if ( param != null && param.equalsIgnoreCase("proceed")) {
			finishNewsView();
			return;
		}

		// All we need todo is fill a request attribute and point to the jsp.
		List<NewsItem> items = NewsFetcher.getInstance().getNews();

		// If there is no news, proceed right away.
		if ( items.size() == 0 ) {
			finishNewsView();
			return;
		}
		
		// Only the bodies reach the JSP, in the order the fetcher returns them.
		List<String> newsItems = new ArrayList<String>(items.size()); 
		for ( int i = 0; i < items.size(); i++ ) {
			NewsItem newsItem = (NewsItem) items.get(i);
			newsItems.add(newsItem.getBody()); 
		}
		
		request.setAttribute("news", newsItems);
		dispatchToJsp("NewsViewer.jsp"); 
	}
	
	/**
	 * Items are marked read only when markRead is "true" in any case. The forward target is stored
	 * shifted.
	 */
	private void finishNewsView() {
		// Mark as read and proceed to the next step
		String param = request.getParameter("markRead"); 
		if ( param != null  && param.equalsIgnoreCase("true"))
			NewsFetcher.getInstance().markNewsRead(); 
		worker.forward(GenericUtils.shiftCharsForward("fhemnb"), request, response);
	}
}
