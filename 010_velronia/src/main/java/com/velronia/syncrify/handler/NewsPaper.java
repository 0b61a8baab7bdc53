package com.velronia.syncrify.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.util.NewsItem;
import com.velronia.sradef.util.NewsManager;

import java.util.ArrayList;
import java.util.List;

public class NewsPaper extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		String action = request.getParameter("st");
		if (action != null && action.equalsIgnoreCase("proceed")) {
			markReadAndProceed();
			return;
		}

		List news = NewsManager.getInstance().getNews();
		if (news == null || news.size() == 0) {
			markReadAndProceed();
			return;
		}

		List contents = new ArrayList(news.size());
		for (int i=0; i<news.size(); i++) {
			// Get the contents of each news item
			contents.add(((NewsItem) news.get(i)).getBody());
		}
		
		request.setAttribute("news", contents);
		dispatchToJsp("NewsViewer.jsp");			
	}
	
	/**
	 * Marks the news as read when the markRead parameter is true and forwards the user to the next page.
	 */
	private void markReadAndProceed() {
		String markRead = request.getParameter("markRead");
		
		// Only "true", in any case, marks the news read. A missing or different value forwards
		// without marking.
		if (markRead != null && markRead.equalsIgnoreCase("true")) {
			NewsManager.getInstance().markNewsRead();
		}
		
		worker.forwardTo(GenericUtils.decode("fhemnb"), request, response);
	}
}
