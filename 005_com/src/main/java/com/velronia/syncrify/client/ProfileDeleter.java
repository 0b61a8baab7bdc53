/*
 * Deletes a named profile: it refuses the machine's default profile, asks the server to remove the
 * profile's files when the profile loads, then removes the profile locally and from the profile
 * list. The server step stops the local removal in two cases: the request throws, or the server
 * replies with ERROR and the user declines to go on. Status text and the Swing list model are
 * updated directly on the client.
 */
package com.velronia.syncrify.client;

import com.velronia.crypto.FileUtils;
import com.velronia.crypto.HostInfo;
import logging.Logger;
import com.velronia.commons.exception.VelroniaException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.JFrame;

final class ProfileDeleter implements Runnable {
	private SyncrifyClient client;
	private final String profileName;
	private final JFrame frame;
	ProfileDeleter(SyncrifyClient client, String profileName, JFrame frame) {
		this.client = client;
		this.profileName = profileName;
		this.frame = frame;
	}	
	
	public final void run() {
		String defaultProfileName = HostInfo.getLocalHostName();		

		// The name is compared to the local host name ignoring case, so "PC1" and "pc1" both count
		// as the default profile.
		if (profileName.equalsIgnoreCase ( defaultProfileName)) {
			FileUtils.showError(this.frame, "You cannot delete the default profile on this machine");
			return;
		}

		ClientProfile clientProfile = new ClientProfile(profileName);
		// A profile that doesn't load skips the server request and is still deleted locally.
		if (clientProfile.isLoaded()) {
			
			// ask server to delete files first
			String serverUrl = clientProfile.getServerUrl();
			String requestUrl = new StringBuilder()
				.append(serverUrl)
				.append("/app?operation=delProfile&uid=").append(encodeParam(clientProfile.getUserEmail()))
				.append("&pwd=").append(encodeParam(clientProfile.getPassword()))
				.append("&pn=").append(encodeParam(profileName))
				.toString();

			client.setStatus("Sending request to the server to remove files");
			try {
				String resp;
				resp = FileUtils.fetchUrlText(client.prepareRequest(requestUrl));
				// A null reply, or any reply not starting with ERROR, counts as success and
				// deletion continues without asking.
				if (resp != null && resp.startsWith("ERROR")) {
					if (!FileUtils.confirm(this.frame, "Unable to delete files from the server. Would you like to remove this profile from the local machine?")) {
						return;
					}
				}
			} catch (VelroniaException e1) {
				Logger.log(40000, this, "Error occurred while sending a request to the server to delete profile. " + e1.getMessage());
				return;
			}
		}

		ClientProfile.deleteProfile(profileName);
		client.profileListModel.removeElement(profileName);
		// Selection resets to the first entry so the combo box doesn't keep the removed name.
		client.profileComboBox.setSelectedIndex(0);
		client.setStatus("");		
				
	}

	/**
	 * URL-encodes in UTF-8 and passes null through unchanged; UTF-8 is a charset every JVM must
	 * support, so the raw-value fallback is not reached in practice.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
