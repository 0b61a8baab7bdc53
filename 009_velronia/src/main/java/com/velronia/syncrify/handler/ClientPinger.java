/*
 * Answers client pings. For st=sp, the pd parameter is loaded into an AdminRequestHandler along
 * with the caller's IP and registered with ClientPingManager, and the manager's reply is sent back
 * as XML. Any other st value produces no output.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.syncrify.clientadmin.ClientPingManager;
import com.velronia.syncrify.server.AdminRequestHandler;

/**
 * Handles pings sent by clients. It receives the request, converts it to an object
 * and passes it on to the ping manager for processing.
 */
public class ClientPinger extends AbstractPageHandler {

    /**
     * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
     */
    @Override
    public boolean handle() {       
        String subType = request.getParameter("st");
        
        if ( subType != null && subType.equals("sp")){
            String pingData = request.getParameter("pd");
            AdminRequestHandler ping = new AdminRequestHandler();
            ping.load(pingData);
            ping.setClientIP(request.getRemoteAddr());
            
            LoggingFW.log(LoggingFW.DEBUG, this, pingData);
            if ( ping.isLoaded()){
                AdminRequestHandler rPing = ClientPingManager.getInstance().register(ping);
                // When the manager gives no reply, a fresh reply carrying return code 4 is sent
                // instead.
                if ( rPing == null){
                    rPing = new AdminRequestHandler(); 
                    rPing.setReturnCode(4);                    
                }
                ping.handleAdminRequest(rPing);
                displayXML(rPing.toXmlString());
            }else{
                LoggingFW.log(LoggingFW.INFO, this, "Invalid ping sent from " + request.getRemoteAddr() + ". Data: " + pingData);
                // Unparseable ping data still gets an answer: the XML of an empty handler.
                AdminRequestHandler fPing = new AdminRequestHandler(); 
                displayXML(fPing.toXmlString());
            }
        }
        
        return true;
    }
}
