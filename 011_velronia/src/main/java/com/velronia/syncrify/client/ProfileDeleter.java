package com.velronia.syncrify.client;

import com.velronia.common.exceptions.ProtocolException;
import com.velronia.common.util.ClientIdentity;
import com.velronia.crypto.FileUtils;
import com.velronia.common.util.log.ErrorLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.JFrame;

/**
 * Deletes a profile: the server copy first, then the local profile and its combo entry.
 */
final class ProfileDeleter implements Runnable {
	
	private SyncrifyClient client;
	private final String profileName;
	private final JFrame frame;
	
	ProfileDeleter(SyncrifyClient client, String profileName, final JFrame frame) {
		this.client = client;
		this.profileName = profileName;
		this.frame = frame;
	}

	public void run() {
		// Allow the deletion of the profile if it's not the default profile
		if (profileName.equalsIgnoreCase(ClientIdentity.getDefaultProfile())) {
			FileUtils.showMessage(this.frame, "You cannot delete the default profile on this machine");
			return;
		}

		// Load the profile
		SyncProfile profile = new SyncProfile(profileName);
		// An unreadable profile skips the server request and is removed only locally.
		if (profile.isLoaded()) {

			// Each value is URL-encoded so characters like "&" or "=" in a password cannot break
			// the query.
			String localPath = profile.getServerUrl() + "/app?operation=delProfile&uid=" + encodeParam(profile.getUserEmail()) + "&pwd=" + encodeParam(profile.getPassword()) + "&pn=" + encodeParam(profileName);
			client.onMessage("Sending request to the server to remove files");
			
			// Send a request to the server to delete the profile's files
			try {
				String result = FileUtils.readResponse(SyncrifyClient.fetchUrl(client, localPath));
				if (result != null && result.startsWith("ERROR")){
					// The user may keep the local profile when the server reports an error;
					// declining stops here.
					if (FileUtils.confirm(this.frame, "Unable to delete files from the server. Would you like to remove this profile from the local machine?") == false) 
						return;
				}
			} catch (ProtocolException e) {
				ErrorLogger.logError(40000, this, "Error occurred while sending a request to the server to delete profile. " + e.getMessage());
				// A protocol failure leaves the local profile in place.
				return;
			}
		}

		// Delete the local profile
		SyncProfile.deleteProfile(this.profileName);
		client.profileModel.removeElement(this.profileName);  // Remove the profile from profile combo box
		client.profileCombo.setSelectedIndex(0);              // Select the first entry in the combo
		client.onMessage("");                                      // Clear the message
	}

	private static String encodeParam(String value) {
		try {
			// A null value is sent as the text "null". UTF-8 is always supported, so the catch is
			// not expected to run.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
