/*
 * Edits the host text stored under the key parameter. Without saveit, it loads the current text
 * into a form; with saveit, it writes modifiedText for the request's site directory under that
 * key. After saving, it redirects to the link resolved for the key when that link is not empty,
 * and otherwise shows a confirmation.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.HostTextStore;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.IOException;

public class ModifyHostText extends AbstractPageHandler {
	/** {@inheritDoc} */
	@Override
	public boolean handle() {

		String saveit = request.getParameter("saveit");
		String key = request.getParameter("key");

		if (saveit == null) { // Form was not submitted, so don't save
			String existingText = HostTextStore.getInstance().resolveParamValue(request, request.getParameter("key"));
			request.setAttribute("existingText", existingText);
			dispatchToJsp("HostTextModificationForm.jsp");
		} else {
			String modifiedText = request.getParameter("modifiedText");
			// Read from the same key parameter, so the text is written under the key that was
			// shown for editing.
			String uid = request.getParameter("key");
			HostTextStore.getInstance().writeHostText(SiteProfileManager.getInstance().getSiteDirectory(request), uid, modifiedText);

			// If a target link is available, redirect to it and get out
			String gotoLink = HostTextStore.getInstance().resolveParam(request, key);
			if (! gotoLink.isEmpty()) {
				try {
					response.sendRedirect(gotoLink);
					return true;
				} catch (IOException e) {
					LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
				}
			}
			displayError("Text saved", "The text has been successfully saved.");
		}
		return true;
	}

}
