/*
 * Deletes a named profile, first trying to remove it from the server. A profile named after this
 * host is refused. If the server removal fails, the user must confirm before the local profile and
 * its combo entry are dropped and the selection resets to the first entry.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import app.crypt.ClientUtils;
import app.crypt.HostInfo;

final class DeleteProfileTask2 implements Runnable {

	private SyncrifyClient client;
	private final String profileName;
	private final JFrame frame;

	DeleteProfileTask2(SyncrifyClient client, String profileName,
			JFrame frame) {
		this.client = client;
		this.profileName = profileName;
		this.frame = frame;
	}

	@Override
	public final void run() {

		String hostName = HostInfo.getHostName2();

		// The name is compared with the host name ignoring case, so "Host" and "host" are both
		// refused with an error.
		if (this.profileName.equalsIgnoreCase(hostName)) {
			ClientUtils.showError(this.frame, Messages.getInstance().getString(
					"ERROR_CANNOT_DELETE_DEF_PROF"));
		} else {
			
			ClientProfile oneProfile = new ClientProfile(this.profileName);
			String s = Messages.getInstance().getString("PROMPT_UNABLE_DEL_REMOTE_SERVER");
			
			// An invalid profile skips the server request and confirmation and is removed only
			// locally.
			if (oneProfile.isValid()) {
				this.client.displayStatus(Messages.getInstance().getString("STS_DELETE_PROF_REQ_SENT"));
				
				FileListFetcher server = new FileListFetcher();
				boolean removedDeletedProfileFromServer = server.deleteProfile(oneProfile);					
				
		        if (!removedDeletedProfileFromServer) {						
			        // Answering no leaves the local profile and the combo box unchanged.
			        if (!this.client.askYesNo(s)) {
			        	return;
			        }
			    }
			} 

			ClientProfile.deleteProfile(this.profileName);
			this.client.profileComboModel.removeElement(this.profileName);
			this.client.profileCombo.setSelectedIndex(0);
			this.client.displayStatus("");
		}
	}
}
