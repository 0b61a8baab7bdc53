package com.velronia.commons.util.net;

import com.velronia.ajaxfe.netutil.RegexUtil;

import java.io.IOException;

/**
 * A WHOIS client to find information about IP addresses, domain names and more.
 * 
 *   
 *
 */
public final class WhoisClient extends TextProtocolClient {
	
   /** 
    * The public constructor sets the value passed to
    * <code>setDefaultPort</code> to <code>43</code>.
    */
   public WhoisClient() {

   	// The default port used by connect; this connects on port 43, the WHOIS port.
   	setDefaultPort( 43 ) ;
   	   	
   }

   // Follows redirect if needed
   private String followRedirect(String stData, String stReferrer, int iCurrent, String stCurrent, String stRefer){

	   String stData2 ;			
	    // The recursion depth grows by one on each redirect, so queryServer stops the chain after
	    // five hops.
	    if ( (stData2 = queryServer ( stData, stRefer, iCurrent + 1 )) != null ) {
	    
		    // On a depth error or a null reply, the response from the previous server is returned
		    // unchanged.
		    if ( ! stData2.equals("RecursiveError") ) {
		    	
		    	stCurrent = "Redirected from " + stReferrer + " to " + stRefer + "\r\n\r\n" + stData2 ;
		    	
		    }
	    }
		
	    return stCurrent ;
   }

   /** 
    * Looks up the given command on a WHOIS server 
    * 
    * @param stData {@link String} to lookup information about
    * @param stServer not used; the WHOIS server is chosen from the data
    * @return response received from the WHOIS server
    */
   public final String lookup(String stData, String stServer){

	   return queryServer(stData, null, 1 ) ;
   }
   
   private String queryServer(String stData, String stServer, int iRecursive) {
   
	   // Called with 1 from lookup, so at most five servers take part in a single lookup.
	   if ( iRecursive > 5 ) {
	      return "RecursiveError" ;
	   }

	   // Lowercased so the suffix matches below work for any letter case.
	   stData = stData.toLowerCase() ;


	   boolean bRedirectEnabled = true ;
		if ( stServer == null || stServer.trim().length() == 0) {
			if ( stData.endsWith(".com") ) {
			   stServer = "whois.internic.net" ;
		   } else if ( stData.endsWith(".net") ) {
			   stServer = "whois.internic.net" ;
		   } else if ( stData.endsWith(".org") ) {
			   stServer = "whois.publicinterestregistry.net" ;
		   } else if ( stData.endsWith(".edu") ) {
			   stServer = "whois.educause.net" ;
		   } else if ( stData.endsWith(".biz") ) {
			   stServer = "whois.neulevel.biz" ;
		   } else if ( stData.endsWith(".info") ) {
			   stServer = "whois.afilias.info" ;
		   } else if ( stData.endsWith(".us") ) {
			   stServer = "whois.nic.us" ;
		   } else if ( stData.endsWith(".uk") ) {
			   stServer = "whois.nic.uk" ;
		   } else if ( stData.endsWith(".ca") ) {
			   stServer = "whois.cira.ca" ;
		   } else if ( stData.endsWith(".de") ) {
			   stServer = "whois.nic.de" ;
		   } else if ( stData.endsWith("ws") ) {
			   stServer = "whois.nic.ws" ;
		   } else if ( stData.endsWith("au") ) {
			   stServer = "whois.aunic.net" ;
		   } else if ( stData.endsWith("in") ) {
			   stServer = "whois.ncst.ernet.in" ;
		   } else if ( stData.endsWith("nu") ) {
			   stServer = "whois.nic.nu" ;
		   } else {
			   // Anything unmatched, IP addresses included, goes to ARIN, and its response is
			   // returned without following referrals.
			   stServer = "whois.arin.net" ;
			   bRedirectEnabled = false ;
		   }
	
		}


		try {
	         connect(stServer);

	         String stResponse =null;
	         // ARIN receives the query with a "+ " prefix; every other server receives the bare
	         // query text.
	         if (stServer.equalsIgnoreCase("whois.arin.net")) {
	        	 stResponse = sendCommand(false, "+ " + stData) ;
	         }
	         else{
	        	 stResponse = sendCommand(false, stData) ;
	         }
	         if ( bRedirectEnabled == false ) {
	            return stResponse;
	         }
	         String stTemp = null;


             if ( ( stTemp = RegexUtil.extractRegexMatch(stResponse, "ReferralServer: whois[\\S]*")) != null  && 
            		 stTemp.length() > 0) {
                 // The cut drops the 16-character "ReferralServer: " label, leaving the host name.
                 if ( ( stTemp = stTemp.substring(16)) != null && stTemp.length() > 0) {
                     if ( ! stTemp.equals("whois.arin.net") ) {
                    	 return followRedirect(stData, stServer, iRecursive, stResponse, stTemp);
                     }
                 }
             }
			   // For "Whois Server: whois.x.com", cutting 14 characters leaves "whois.x.com".
			   if ( ( stTemp = RegexUtil.extractRegexMatch(stResponse, "Whois Server: whois[\\S]*")) != null  && 
					   stTemp.length() > 0) {
				   stTemp = stTemp.substring(14) ;
				   if ( ! stTemp.equals("whois.arin.net") ) {
					      return followRedirect(stData, stServer, iRecursive, stResponse, stTemp);
				   }
			   }

	         return stResponse ;
			
	     } catch (IOException e) {
		   // A connection failure returns this text rather than an exception, so callers cannot
		   // tell it apart from a real response without comparing strings.
		   return "Could not connect to WHOIS server" ;
	     }
	
   }
   
	

}
