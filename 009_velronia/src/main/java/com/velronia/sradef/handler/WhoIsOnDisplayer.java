/*
 * Shows the visitors tracked for the request's site. handle() fetches the site's visitor list,
 * counts the entries per address and passes the counts to buildIpSummary(), which adds a looked-up
 * location to each. The list and the summary are then forwarded to WhoIsOn.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.IpLocator;
import com.velronia.sradef.util.VisitorInfo;
import com.velronia.sradef.util.SiteProfileManager;
import com.velronia.sradef.util.WhoIsOnTracker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class WhoIsOnDisplayer extends AbstractPageHandler {

    /**
     * Addresses stay the keys; each value becomes, for example, "<b>3</b> - From: " followed by
     * the location lookup result, with one lookup per distinct address.
     */
    private static Hashtable buildIpSummary( Hashtable raw ){
    	
    	Hashtable results = new Hashtable(raw.size());
    	
    	Enumeration en = raw.keys();
    	while( en.hasMoreElements()){
    		String ip = (String) en.nextElement();
    		results.put(ip, new StringBuilder("<b>").append( ((Integer)raw.get(ip)).toString()).
    				append( "</b> - From: ").append( IpLocator.getInstance().lookupLocation(ip)).toString() );
    	}
    	
    	return results;
    	
    }
    
	@Override
	public boolean handle() {

		String site = SiteProfileManager.getInstance().getSiteDirectory( request );
		List holders = WhoIsOnTracker.getInstance().getVisitorsByGroup( site );
		Hashtable ipSummary = new Hashtable(23);

		// Two tracked visitors with the same address give that address a count of 2.
		for( int i=0; i<holders.size(); i++ ){
			Integer ss = (Integer)ipSummary.get(((VisitorInfo)holders.get(i)).address );
			if( ss == null ){
				ss = new Integer(1);
			} else {
				ss = new Integer(ss.intValue() + 1);
			}
			ipSummary.put(((VisitorInfo)holders.get(i)).address, ss);
		}
		
		// "true" when no site directory is resolved, that is null or empty.
		request.setAttribute("showSite", site == null || site.length() == 0 ? "true" : "false");
		request.setAttribute("holders", holders);
		request.setAttribute("ipSummary", buildIpSummary( ipSummary));
        request.setAttribute("showHtmlPreview", "true");
        dispatchToJsp("WhoIsOn.jsp");
        return true;
                
	}
	
}
