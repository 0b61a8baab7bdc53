/*
 * Error page handler built directly from a worker, a title and a message; handle passes them to
 * /GenericError.jsp both separately and as one HTML string.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.servlet.base.RequestWorker;

public class GenericError extends AbstractPageHandler {
	
	private String title;
	private String message;

	public GenericError(RequestWorker worker, String title, String message) {
		setWorker (worker);
		this.title = title;
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		request.setAttribute ("title", title);
		request.setAttribute ("message", message);
		// errorMsg puts the title in an h2 heading, followed by a CRLF and the message.
		request.setAttribute ("errorMsg", new StringBuilder("<h2>")
			.append(title)
			.append("</h2>\r\n")
			.append(message)
			.toString());
		dispatchToJsp ("/GenericError.jsp");
		return true;
	}

}
