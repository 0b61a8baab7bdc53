package com.velronia.syncrify.ping;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.xml.XmlConfigReader;
import com.velronia.syncrify.bean.PingDataForProfile;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Carries a client-to-server ping as XML built by toXml, and reads the server's reply back through
 * parseResponse.
 */
public final class PingData extends XmlConfigReader {

	private int clientBuildNumber;
	private String hostName;
	private long runningSince;
	private boolean enabled;
	private String managedDataResult;
	private int maxClientThread;
	private long pingId;
	private boolean remoteAdminAllowed;
	private String tempPathOnClient;

	/* Server to Client */
	private String payload;
	private int returnCode;

	/**
	 * Holds PingDataForProfile objects only; appendProfiles casts each entry, so anything else fails
	 * there.
	 */
	private List profiles;

	public PingData() {
		System.currentTimeMillis();
		payload = "";
		profiles = new ArrayList();
		// Starts at 1 until a parsed response replaces it.
		returnCode = 1;
	}

	public final void addProfile(PingDataForProfile inPingDataForProfile) {
		profiles.add(inPingDataForProfile);
	}

	public final String getManagedDataResult() {
		return managedDataResult;
	}

	public final String getPayload() {
		return payload;
	}

	public final int getReturnCode() {
		return returnCode;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isRemoteAdminAllowed() {
		return remoteAdminAllowed;
	}

	/**
	 * Returns false and leaves returnCode, payload and pingId untouched when the response cannot
	 * be loaded as XML.
	 */
	public final boolean parseResponse(String inResponse) {
		if (loadFromStream(CommonUtils.toInputStream(inResponse)) == false) {
			return false;
		}

		// A missing returnCodeS2C element reads as 0 here, not the constructor's 1.
		returnCode = getDocElementInt("returnCodeS2C", 0);
		payload = getDocElementText("payload");
		// A missing pingId reads as -100.
		pingId = getDocElementInt("pingId", -100);
		return true;
	}

	/**
	 * Writes one profile element per queued profile under a single profiles node, with indent
	 * nodes so the output is laid out two and three levels deep.
	 */
	private void appendProfiles(Node inParent) {

		// Create the 'profiles' node and add it under 'PingDataC2S'
		Element profiles = document.createElement("profiles");
		for (int i = 0; i < this.profiles.size(); i++) {

			profiles.appendChild(createIndent(2)); // Another level of indentation
			// Create profile node
			Element profile = document.createElement("profile");

			// Add element 'lastRun' to 'profile'
			Element lastRun = document.createElement("lastRun");
			// Run times are written through string concatenation, so a long comes out in plain
			// decimal.
			lastRun.appendChild(document.createTextNode("" + ((PingDataForProfile) this.profiles.get(i)).getLastRun()));
			profile.appendChild(createIndent(3)); // Another level of indentation for elements
			profile.appendChild(lastRun);

			// Add element 'nextRun' to 'profile'
			Element nextRun = document.createElement("nextRun");
			nextRun.appendChild(document.createTextNode("" + ((PingDataForProfile) this.profiles.get(i)).getNextRun()));
			profile.appendChild(createIndent(3));
			profile.appendChild(nextRun);

			// Add element 'profileName' to 'profile'
			Element profileName = document.createElement("profileName");
			profileName.appendChild(document.createTextNode(((PingDataForProfile) this.profiles.get(i)).getProfileName()));
			profile.appendChild(createIndent(3));
			profile.appendChild(profileName);

			// Add element 'serverHost' to 'profile'
			Element serverId = document.createElement("serverHost");
			serverId.appendChild(document.createTextNode(((PingDataForProfile) this.profiles.get(i)).getServerHost()));
			profile.appendChild(createIndent(3));
			profile.appendChild(serverId);

			// Add element 'uid' to 'profile'
			Element uid = document.createElement("uid");
			uid.appendChild(document.createTextNode(((PingDataForProfile) this.profiles.get(i)).getUid()));
			profile.appendChild(createIndent(3));
			profile.appendChild(uid);

			// Append profile node to profiles
			profile.appendChild(createIndent(2));
			profiles.appendChild(profile);
		}
		// Indents the closing tag of profiles back to the first level before it is attached to the
		// parent.
		profiles.appendChild(createIndent(1));
		inParent.appendChild(createIndent(1));
		inParent.appendChild(profiles);
	}

	// Constructs a XML document with the information provided by caller
	public final String toXml() {
		ActivityLog.log(ActivityLog.DEBUG, "PingData", "Saving ping data to String");
		document = createEmptyDocument(); // Create a new empty XML document
		Node root = document.createElement("PingDataC2S");
		document.appendChild(root);

		// Create a node '<hostName></hostName>' and add it to 'C2S'
		Element ele = document.createElement("hostName");
		ele.appendChild(document.createTextNode(hostName));
		root.appendChild(createIndent(1));
		root.appendChild(ele);

		// Create a node '<runningSince></runningSince>' and add it to 'C2S'
		ele = document.createElement("runningSince");
		ele.appendChild(document.createTextNode("" + runningSince));
		root.appendChild(createIndent(1));
		root.appendChild(ele);

		// Add maxClientThread to the XML document
		ele = document.createElement("maxClientThread");
		ele.appendChild(document.createTextNode("" + maxClientThread));
		root.appendChild(createIndent(1));
		root.appendChild(ele);

		// Add tempPathOnClient to the XML document
		ele = document.createElement("tempPathOnClient");
		ele.appendChild(document.createTextNode(tempPathOnClient));
		root.appendChild(createIndent(1));
		root.appendChild(ele);

		// Add clientBuildNumber to the XML document
		ele = document.createElement("clientBuildNumber");
		ele.appendChild(document.createTextNode("" + clientBuildNumber));
		root.appendChild(createIndent(1));
		root.appendChild(ele);

		// Add enabled to the XML document
		ele = document.createElement("enabled");
		ele.appendChild(document.createTextNode("" + enabled));
		root.appendChild(createIndent(1));
		root.appendChild(ele);

		// Add remoteAdminAllowed to the XML document
		ele = document.createElement("remoteAdminAllowed");
		ele.appendChild(document.createTextNode("" + remoteAdminAllowed));
		root.appendChild(createIndent(1));
		root.appendChild(ele);

		// Add pingId to the XML document
		ele = document.createElement("pingId");
		ele.appendChild(document.createTextNode("" + pingId));
		root.appendChild(createIndent(1));
		root.appendChild(ele);

		// Add managedDataResult to the XML document
		ele = document.createElement("managedDataResult");
		// Written as CDATA so markup characters in the result need no escaping.
		ele.appendChild(document.createCDATASection(managedDataResult));
		root.appendChild(createIndent(1));
		root.appendChild(ele);

		// Profiles come last, after all scalar fields.
		appendProfiles(root);
		// Indent level 0 puts the root's closing tag at the left margin.
		root.appendChild(createIndent(0));
		return writeToString();
	}

	public final void setClientBuildNumber(int clientBuildNumber) {
		this.clientBuildNumber = clientBuildNumber;
	}

	public final void setHostName(String inHostName) {
		hostName = inHostName;
	}

	public final void setRunningSince(long inRunningSince) {
		runningSince = inRunningSince;
	}

	public final void setEnabled(boolean inEnabled) {
		enabled = inEnabled;
	}

	public final void setManagedDataResult(String inManagedDataResult) {
		managedDataResult = inManagedDataResult;
	}

	public final void setMaxClientThread(int maxClientThread) {
		this.maxClientThread = maxClientThread;
	}

	public final void setPingId(long inPingId) {
		pingId = inPingId;
	}

	public final void setRemoteAdminAllowed(boolean remoteAdminAllowed) {
		this.remoteAdminAllowed = remoteAdminAllowed;
	}

	public final void setTempPathOnClient(String inTempPathOnClient) {
		tempPathOnClient = inTempPathOnClient;
	}

}
