package com.velronia.ajaxofd.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Call back for Open File Service. This is the call back for a call to find the 
 * file separator in use on the server
 */
final class FileSeparatorCallback implements AsyncCallback {

	private AjaxOpenFileDlg dlg;
	
	FileSeparatorCallback(AjaxOpenFileDlg parent) {
		this.dlg = parent;
	}

	public final void onFailure(Throwable caught) {
		String msg = caught.getMessage();
		System.out.println(msg);
		Window.alert(msg);
	}
		
	/**
	 * A null reply keeps the current separator. Only paths built after this point use the server's
	 * value.
	 */
	public final void onSuccess(Object response) {
		String fs = (String) response;
		if (fs != null) {
			dlg.fileSeparator = fs;
		}
	}
}
