package com.velronia.syncrify.client;

import com.velronia.syncrify.protocol.FileStatusEntry;

public interface ClientCallbacks
{
    public boolean isReady();

    public boolean isConnected();

    public boolean isActive();

    /**
     * getLimit and getCount pair with reset. Their meaning depends on the implementation.
     */
    public int getLimit();
    public void reset();

    public int getCount();

    public TransferStats getExecutionState();

    public void setMessage(int id, String message);

    public void registerListener(String key, BackupJob2 listener);

    public void unregisterListener(String key, BackupJob2 listener);

    public void removeEntry(String key);

    public int attach(BackupJob2 backupDefinition, FileStatusEntry listener);

    public void update(BackupJob2 bd, int eventId);

    public void stop();

    public void setFlag(int flag, boolean value);

}
