/*
 * Starts a restore only when a profile is selected; otherwise it shows the
 * no-profile-before-restore message through showStatus and does nothing else.
 */
package com.velronia.syncrify.client;

final class RestoreTask implements Runnable {

    private SyncrifyClient client;

    RestoreTask(final SyncrifyClient param) {
        this.client = param;
    }

    @Override
    public final void run() {
        if (this.client.isProfileSelected()) {
            this.client.restore();
        } else {
            this.client.showStatus(com.velronia.syncrify.client.Messages.getInstance().getString("ERROR_NO_PROFILE_B4_RESTORE"));
        }
    }
}
