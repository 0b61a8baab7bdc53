/*
 * Runs a file diff when a profile is selected and otherwise shows the no-profile error; an
 * IOException from the diff is shown as a formatted error message.
 */
package com.velronia.syncrify.client;

import java.io.IOException;

import com.velronia.archive.CommonUtils;

final class FileDiffTask implements Runnable {

    private SyncrifyClient client;

    FileDiffTask(final SyncrifyClient param) {
        this.client = param;
    }

    @Override
    public final void run() {
        try {
            if (!this.client.isProfileSelected()) {
                CommonUtils.showError(SyncrifyClient.getInstance(), com.velronia.syncrify.client.Messages.getInstance().getString("ERROR_NO_PROFILE_FILE_DIFF"));
            } else {
                SyncrifyClient.runFileDiff(this.client);
            }
        } catch (IOException ex) {
            CommonUtils.showError(SyncrifyClient.getInstance(), com.velronia.syncrify.client.Messages.getInstance().getFormatted("ERROR_UNABLE_2RUN_FILE_DIFF", ex.getMessage()));
        }
        // Runs after the success, no-profile and IOException paths alike, so the dialog is closed
        // and its reference cleared; any other exception skips this cleanup.
        CommonUtils.setWaitCursor(this.client.fileDiffDialog, false);
        this.client.fileDiffDialog.setVisible(false);
        this.client.fileDiffDialog.dispose();
        SyncrifyClient.setFileDiffDialog(this.client, null);
    }
}
