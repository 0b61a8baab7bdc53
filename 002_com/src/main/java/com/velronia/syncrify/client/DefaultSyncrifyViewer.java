/*
 * Implements every BackupListener callback as a no-op, so backup and restore code can report
 * progress when no viewer is attached. Both abort queries answer false, so a job run with this
 * listener is never stopped through it. The preferred host index is fixed at zero, and each
 * request for it logs a warning with the caller's stack trace.
 */
package com.velronia.syncrify.client;

import app.crypt.ClientUtils;
import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;

import java.io.File;

/**
 *
 * Listener that ignores all events, used when there is no viewer.
 */
public final class DefaultSyncrifyViewer implements BackupListener {


    /**
     * @see com.velronia.syncrify.client.BackupListener#setLogFile(java.io.File)
     */
    @Override
    public final void setLogFile( final File file ){
    }

    /**
     * @see com.velronia.syncrify.client.BackupListener#updatePercentComplete(int)
     */
    @Override
    public final void updatePercentComplete( int percent ) {}

    /**
     * @see com.velronia.syncrify.client.BackupListener#displayStatus(java.lang.String)
     */
    @Override
    public final void displayStatus( String status ){}


    /**
     * @see com.velronia.syncrify.client.BackupListener#fileProcessed(java.lang.String, int, long)
     */
    @Override
    public final void fileProcessed(String sourcePath, int backupMode, long backupSize) {}

    /**
     * @see com.velronia.syncrify.client.BackupListener#backupCompleted(int, long, int, int, java.lang.String)
     */
    @Override
    public final void backupCompleted(int totalSourceFolders, long timeSpentBackingUp, int totalErrorCount, int backupLogFileSent, String backupLogFileName) {}

    /**
     * @see com.velronia.syncrify.client.BackupListener#restoreCompleted(int,int, long, File)
     */
     @Override
     public final void restoreCompleted( int totalSourceFolders, int totalFolderLevelErrors , long timeSpentBackingUp, File backupLogFile) {}
    /**
     * @see com.velronia.syncrify.client.BackupListener#isBackupAborted()
     */
    @Override
    public final boolean isBackupAborted(){
        // A backup that polls this listener never sees an abort request from it.
        return false;
    }

    /**
     * @see com.velronia.syncrify.client.BackupListener#isRestoreAborted()
     */
    @Override
    public final boolean isRestoreAborted(){
        // A restore that polls this listener never sees an abort request from it.
        return false;
    }

    /**
     * @see com.velronia.syncrify.client.BackupListener#displayError(java.lang.String)
     */
    @Override
    public final void displayError(String errorMessage) {}

    /**
     * @see com.velronia.syncrify.client.BackupListener#displayInfoMessage(java.lang.String)
     */
    @Override
    public final void displayInfoMessage(String info) {}

    /**
     * @see com.velronia.syncrify.client.BackupListener#getPreferredHostIndex()
     */
    @Override
    public final int getPreferredHostIndex() {
        // The stack trace comes from a fresh Throwable, so the WARN entry shows which caller asked
        // this listener for a host index.
        Logger2.log( Logger2.WARN, this, "DefaultSyncrifyViewer called. " + ClientUtils.getStackTrace( new Throwable() ));
        // Index zero is returned whenever no viewer chooses a host.
        return 0;
    }

    /**
     * @see com.velronia.syncrify.client.BackupListener#incrementThreadCount()
     */
    @Override
    public final void incrementThreadCount() {

    }

    /**
     * @see com.velronia.syncrify.client.BackupListener#decrementThreadCount()
     */
    @Override
    public final void decrementThreadCount() {

    }

    /**
     * Has no effect; the lone semicolon in the body is an empty statement.
     */
    @Override
    public final void updateCurrentlyRunningBackupIndex(int n){
        ;
    }

}
