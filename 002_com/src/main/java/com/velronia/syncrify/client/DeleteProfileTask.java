package com.velronia.syncrify.client;

import app.crypt.HostInfo;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;

final class DeleteProfileTask implements Runnable {
	private SyncrifyClient client;
	private final String profileName;
	private final JFrame frame;

	DeleteProfileTask(SyncrifyClient client, String profileName, JFrame frame) {
		this.client = client;
		this.profileName = profileName;
		this.frame = frame;
	}

	@Override
	public final void run() {

		String hostName = HostInfo.lookupHostName(false);
		// The profile named after this host is the default one and may never be deleted.
		if (profileName.equalsIgnoreCase(hostName)) {
			FileUtils.showError(frame, Messages.getInstance().getString("ERROR_CANNOT_DELETE_DEF_PROF"));
			return;
		}

		// Delete profile on the server. Ask if the user wants to continue even if this call fails
		ClientProfile bp = new ClientProfile(profileName);
		String msg = Messages.getInstance().getString("PROMPT_UNABLE_DEL_REMOTE_SERVER");
		// Only server-based profiles need a remote delete; others go straight to the local
		// removal.
		if (bp.isValid()) {

			// 1. Delete the profile configuration remotely
			client.displayStatus(Messages.getInstance().getString("STS_DELETE_PROF_REQ_SENT"));
			try {

				Map<String, String> map = null;

				// delProfile
				map = new HashMap<String, String>();
				map.put("operation", "delProfile");
				map.put("uid", bp.getUserEmail());
				map.put("pwd", bp.getWorkingPassword());
				map.put("pn", profileName);

				String str = new HttpPoster().post(bp.getServerUrlForHost(client.getPreferredHostIndex()) + "/app", map);
				// A reply starting with ERROR, or an IOException, lets the user choose to abort or
				// still delete locally; a null reply counts as success.
				if (str != null && str.startsWith("ERROR")) {
					if (!client.askYesNo(msg)) {
						return;
					}
				}
			} catch (IOException ex) {
				Logger2.log(Logger2.ERROR, this, "Error occurred while sending a request to the server to delete profile. " + ex.getMessage());
				if (!client.askYesNo(msg)) {
					return;
				}
			}
		}

		// 2. Delete the profile configuration locally
		ClientProfile.deleteProfile(profileName);

		// 3. Refresh the display
		client.profileComboModel.removeElement(profileName);
		// select top of the list, if any profile is left
		if (client.profileCombo.getItemCount() > 0) {
			client.profileCombo.setSelectedIndex(0);
		}
		client.displayStatus("");
	}

}
