/*
 * Reports which custom Windows client builds exist on disk, plus the configured SyncriBox folder
 * name, then shows them in CustomDownloadLinks.jsp.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.config.AppConfig;

import java.io.File;

/**
 * Display download links for any custom Syncrify clients
 * 
 *
 */
public class DownloadCustomClient extends SyncrifyHandler {
	protected void dealWithIt() {
		// Each flag is "1" when the file exists and "0" otherwise. Only the four Windows builds
		// are checked here.
		request.setAttribute("win32",         new File(CBrand.CUSTOM_CLIENT_WINDOWS).exists()    ? "1" : "0");
		request.setAttribute("win64",         new File(CBrand.CUSTOM_CLIENT_WINDOWS64).exists()    ? "1" : "0");
		request.setAttribute("winServ32",     new File(CBrand.CUSTOM_CLIENT_WIN_SERV).exists()   ? "1" : "0");
		request.setAttribute("winServ64",     new File(CBrand.CUSTOM_CLIENT_WIN_SERV64).exists()   ? "1" : "0");
		request.setAttribute("syncriBoxAppName", AppConfig.getInstance().getStringValue("SyncriBoxFolderName", "SyncriBox"));

		dispatchToJsp("CustomDownloadLinks.jsp");
	}
}
