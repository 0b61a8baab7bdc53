package com.velronia.syncrify.handler;

/**
 * This is a utility class to load pages which include video files.
 */
public class VideoPlayer extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		
		final String operation = request.getParameter("st");
		// The video name is matched ignoring case, so "AI" also works.
		if( operation != null && operation.equalsIgnoreCase("ai")) {
			dispatchToJsp("AIVideo.jsp");
		} else {
			displayError("Unable to find video", "Incomplete request. Video name is not provided");
		}
	}
}
