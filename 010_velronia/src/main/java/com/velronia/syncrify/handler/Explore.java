package com.velronia.syncrify.handler;

import com.velronia.sradef.config.AppConfig;

/**
 * This class merely sets the value of certain flags in request for it to be used by jsp. Then it 
 * forwards the request.
 */
public class Explore extends SyncrifyHandler
{

	@Override
	protected void dealWithIt()
	{
		request.setAttribute("showAjaxFileExplorer.css", "true");
		request.setAttribute("hideSideBar",             "true");
		request.setAttribute("hideForms", 				"true");
		request.setAttribute("hideContextMenu", 	    "true");
		
		if (AppConfig.getInstance().getBooleanValue("FEDisabled"))
		{
			request.setAttribute("FEDisabled", "true");
		}
		
		dispatchToJsp("Explore.jsp");
	}
}
