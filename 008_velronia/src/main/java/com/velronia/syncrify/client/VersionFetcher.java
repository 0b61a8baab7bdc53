/*
 * Lists the stored versions of the dialog's file from the server on a background thread and fills
 * the dialog's version table, one row per version. VersionDialog.showDialog assigns profile,
 * topLevelFolder, versionFile and serverUrl before starting this thread, and they are read here.
 * Each of the three outcomes (rows added, no versions, I/O failure) is reported through setStatus,
 * and the wait cursor set by showDialog is cleared at the end.
 */
package com.velronia.syncrify.client;

import java.awt.Component;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import com.velronia.archive.CommonUtils;
import config.FileVersion;

final class VersionFetcher implements Runnable {

	private VersionDialog dialog;
	private final Component owner;

	VersionFetcher(VersionDialog dialog, Component owner) {
		this.dialog = dialog;
		this.owner = owner;
	}
	
	public final void run() {
		// List the versions
		VersionClient versionClient = ServerRequestClient.createFileInfo(dialog.profile, dialog.topLevelFolder, dialog.versionFile);
		versionClient.setServerUrl(dialog.serverUrl);
		try {
			List<FileVersion> response = versionClient.listVersions(true);
			// A null list and an empty list are treated alike: the no-versions message appears
			// both as a dialog and in the status bar.
			if (response == null || response.size() == 0) {
				CommonUtils.showError(dialog, Messages.getInstance().getString("VDLG_NO_VERSIONS"));
				dialog.setStatus(Messages.getInstance().getString("VDLG_NO_VERSIONS"));
			} else {
				int i=0;
				// Groups digits in the default locale's style, so a size of 1234567 reads as
				// 1,234,567 bytes with English settings.
				NumberFormat fmt = new DecimalFormat("###,###,###,###,###,###");
				for (i=0; i<response.size(); i++) {
					FileVersion f = response.get(i);
					final String length = fmt.format(f.getSize());
					// The server marks the current file with version -1; its row shows
					// currentLabel, which onVersionSelected maps back to selectedVersion -1.
					if (f.getVersionNumber() == -1) {
						dialog.versionTable.addVersionRow(VersionDialog.currentLabel, CommonUtils.formatDateTime(f.getDate(dialog.profile.getTimeZoneOffset())), new StringBuilder(length).append(" bytes").toString());
					} else {
						dialog.versionTable.addVersionRow(new StringBuilder().append(f.getVersionNumber()).toString(), CommonUtils.formatDateTime(f.getDate(dialog.profile.getTimeZoneOffset())), new StringBuilder(length).append(" bytes").toString());					
					}
				}

				// After the loop i equals the number of rows added, e.g. 3 for a three-entry list.
				dialog.setStatus(Messages.getInstance().getFormatted("VDLG_AVAIL_VER_COUNT", i));
			}
			
		} catch (IOException e) {
			CommonUtils.showError(dialog, Messages.getInstance().getFormatted("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
			dialog.setStatus(Messages.getInstance().getString("VDLG_UNABLE_TO_CONNECT_STB"));
		}
		// Reached whether or not fetching the versions succeeded.
		CommonUtils.setWaitCursor(owner, false);
	}
}
