package com.velronia.syncrify.ping;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.bean.ActiveClientDetailBean;
import com.velronia.syncrify.bean.PingDataForProfile;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains ping information sent by the client. This class parses the ping
 * information received from the client and makes the data available in the
 * bean.
 */
public class ClientPingData extends XmlConfig {
    // Private variables
    private String clientIP;
    /**
     * Together with runningSince this forms the client key returned by getClientPK.
     */
    private String hostName; // hostname of the caller
    private long runningSince; // Time at which the client started running.
    private int maxClientThread;
    private String tempPathOnClient;
    /**
     * Set when this object is created, not when load runs, so staleness is measured from
     * construction.
     */
    private long lastPingTime = System.currentTimeMillis();
    private long pingId;
    private int buildNumber;
    protected String managedData;
	private boolean enabled;
    private List pingDetails = new ArrayList();
    private boolean administrationAllowed; // If this client is allowed remote administration

    // Sent back to the client
    protected String payload = "";
    /**
     * Sent to the client in returnCodeS2C; it stays 1 unless setReturnCode changes it.
     */
    protected int returnCode = 1;
    
    private boolean loaded = false;
    
    /**
     * Converts the information in this class to ActiveClientBean.
     * 
     * @return ActiveClientBean
     */
    public final ActiveClientBean toBean() {
        ActiveClientBean bean = new ActiveClientBean();
        bean.setClientBuildNumber(buildNumber);
        bean.setClientHostName(hostName);
        bean.setClientIP(clientIP);
        bean.setClientPK(getClientPK());
        bean.setClientRunningSince(runningSince);
        bean.setEnabled(enabled);

        // ----------------------------------
        // Determine the most frequent user id. Basically, it iterates the list
        // of pingDetail for Profile and counts how many times each uid is
        // encountered, and the
        // uid for which the count is the highest is selected.
        // ----------------------------------
        int max = 0;
        // Stays "" when there are no ping details, so the bean then gets an empty user id.
        String maxKey = "";
        Hashtable uidCounts = new Hashtable();
        for (int i = 0; i < pingDetails.size(); i++) {
            PingDataForProfile pdp = (PingDataForProfile) pingDetails.get(i);
            String u = pdp.getUid();
            Integer z = (Integer) uidCounts.get(u);
            if (z == null) {
                uidCounts.put(u, new Integer(1));
            } else {
                uidCounts.put(u, new Integer(z.intValue() + 1));
            }
        }
        Enumeration e = uidCounts.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Integer z = (Integer) uidCounts.get(key);
            // The comparison is strict, so on a tie the first key the Hashtable enumerates wins.
            // Which uid that is depends on hashing, not on ping order.
            if (z.intValue() > max) {
                max = z.intValue();
                maxKey = key;
            }
        }
        bean.setUserId(maxKey);
        bean.setAdministrationAllowed(this.administrationAllowed);
        return bean;
    }

    /**
     * Converts the ping data into ActiveClientDetailBean.
     * @return  ActiveClientDetailBean
     */
    public final ActiveClientDetailBean toDetailBean() {
        ActiveClientDetailBean bean = new ActiveClientDetailBean();
        bean.setMaxClientThread(maxClientThread);
        bean.setTempPathOnClient(tempPathOnClient);
        bean.setPingDetailsForProfile(pingDetails);
        return bean;
    }

    public final String getHostName() {
        return hostName;
    }

    public final String getClientPK() {
        // Concatenates without a separator: host "pc1" and runningSince 123 give "pc1123". Before
        // load runs, hostName is null and this gives "null0".
        return hostName + this.runningSince;
    }
    
    public final int getReturnCode() {
    	return returnCode;
    }
    
    /**
     * True if the last ping is more than 2 minutes ago.
     */
    public final boolean isStale(){
    	// 2 * 60000 ms is 120 seconds. A ping exactly 120 seconds old is not yet stale.
    	return ( lastPingTime < System.currentTimeMillis() - 2 * 60000 ); // 2 minutes
    }
    
    public final boolean isAdministrationAllowed(){
    	return this.administrationAllowed;
    }
    
    public final boolean isLoaded() {
    	return loaded;
    }

    /**
     * Called when the client is calling home a.k.a Ping. The contents of the
     * input parameter is parsed and populated in this object.
     * @param content
     */
    public final void load(String content) {
        // On unparsable content nothing is set and loaded stays false.
        if ( readConfig( GenericUtils.toInputStream(content)) == false ){
          return;	
        }
        runningSince = getEmbeddedNodeValueLong("runningSince", 0);
        hostName = getEmbeddedNodeValue("hostName");
        maxClientThread = getEmbeddedNodeValueInt("maxClientThread", -1);
        tempPathOnClient = getEmbeddedNodeValue("tempPathOnClient");
        buildNumber = getEmbeddedNodeValueInt("clientBuildNumber", -1);
        managedData = getEmbeddedNodeValue("managedDataResult");
        // Any value other than the exact string "true" disables the client. A missing value
        // enables it.
        enabled = getEmbeddedNodeValue("enabled", "true").equals("true"); // used to enable/disable a client
        // Remote administration is off unless the client explicitly sends "true".
        administrationAllowed = getEmbeddedNodeValue("remoteAdminAllowed", "false").equals("true");
        // -100 is echoed back in toXmlString when the client sent no pingId.
        pingId = getEmbeddedNodeValueLong("pingId", -100); // Ping ID has a default value of -100, if it is missing from the ping string.
        
        // Each element child of the profiles node becomes one PingDataForProfile. Text and
        // whitespace nodes are skipped.
        Node prof = goDeepAndGetElementNode("profiles", 2);
        if ( prof != null ) {
            NodeList nl2 = prof.getChildNodes();
            for (int j = 0; j < nl2.getLength(); j++) {
                Node single = nl2.item(j);
                if (single.getNodeType() == Node.ELEMENT_NODE) {
                    PingDataForProfile s = new PingDataForProfile();
                    s.setLastRun(getEmbeddedNodeValueLong(single, "lastRun", 0));
                    s.setNextRun(getEmbeddedNodeValueLong(single, "nextRun", 0));
                    s.setProfileName(getEmbeddedNodeValue(single, "profileName", ""));
                    s.setServerHost(getEmbeddedNodeValue(single, "serverHost", ""));
                    s.setUid(getEmbeddedNodeValue(single, "uid", ""));
                    // pingDetails is never cleared, so calling load twice appends the profiles
                    // again.
                    pingDetails.add(s);
                }
            }
        }
        loaded = true;
    }

    /**
     * Returns a XML string to be sent to the client.
     */
    public final String toXmlString() {
        // Replaces any document parsed by load, so the parsed request is no longer available
        // afterwards.
        document = createNewDocument();

        Element eRoot = document.createElement("PingDataS2C");
        document.appendChild(eRoot);

        // ==================================
        // Return code
        // ==================================
        Element returnCodeS2C = document.createElement("returnCodeS2C");
        returnCodeS2C.appendChild(document.createTextNode(returnCode + ""));
        eRoot.appendChild(extraPadding(1));
        eRoot.appendChild(returnCodeS2C);

        // ==================================
        // Payload
        // ==================================
        Element payloadS2C = document.createElement("payload");
        // A null payload is written as an empty CDATA section.
        CDATASection cdata = document.createCDATASection(payload == null ? "" : payload);
        payloadS2C.appendChild(cdata);
        eRoot.appendChild(extraPadding(1));
        eRoot.appendChild(payloadS2C);
        
        // ==================================
        // Ping Id (which was originally sent in the request)
        // ==================================
        Element ping = document.createElement("pingId");
        ping.appendChild(document.createTextNode(pingId + ""));
        eRoot.appendChild(extraPadding(1));
        eRoot.appendChild(ping);

        return saveDocumentToString();
    }

    public final String getClientIP() {
        return clientIP;
    }
    public final void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public final void setPayload(String string) {
        payload = string;
    }

    public final void setReturnCode(int code) {
        returnCode = code;
    }

}
