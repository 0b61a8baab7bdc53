/*
 * Shows the ISP tools page with a breadcrumb trail that links back to the app home.
 */
package com.velronia.syncrify.handler;

public class ISPTools 
extends SyncrifyHandler {
	
	@Override
    protected void dealWithIt() {
		String breads = "<a href='app'>Home</a> &raquo; ISP Tools";
		request.setAttribute("breadcrumbs", breads);
        super.dispatchToJsp("ISPTools.jsp");
    }

}
