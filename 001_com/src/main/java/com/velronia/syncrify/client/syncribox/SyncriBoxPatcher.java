package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.ClientEnvironment;

import com.velronia.syncrify.client.service.ClientService;
import com.velronia.syncrify.client.service.ServiceLauncher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import app.sysutil.SocketClient;
import logging.Logger;

/**
 * Singleton that periodically asks the daemon to patch the client.
 */
public final class SyncriBoxPatcher implements ScheduledTask
{
    /**
     * Lazy and unsynchronized: two threads calling getInstance() at once could each build one and
     * register twice with the scheduler.
     */
    private static SyncriBoxPatcher instance = null;
    private long lastPatchCheck;

    private SyncriBoxPatcher() {
        // add myself to the scheduler
        TaskScheduler.getInstance().addTask(this);
    }

    public static SyncriBoxPatcher getInstance() {
        if(instance == null) {
            instance = new SyncriBoxPatcher();
        }

        return instance;
    }

    /**
     * Name of the instance
     *
     * @return the task name
     */
    @Override
    public final String getName() {
        return "SyncriBoxPatcher";
    }

    /**
     * Checks and runs a patch update, once in 24 hours.
     */
    @Override
    public final void run(boolean programTerminating) {
        if(programTerminating) return;

        // only check every once in 24 hours
        if(lastPatchCheck > System.currentTimeMillis() - 24   * 3600   * 1000) {
            return;
        }

        try {

            if(!sendDlsCommand()) {
                // the daemon could not be reached
                ClientService.downloadUpdate(ServiceLauncher.CLIENT_JAR_NAME);
            }
            // Not reached when a Throwable is thrown above, so a failed check is tried again on
            // the next scheduler run.
            lastPatchCheck = System.currentTimeMillis();
        } catch (Throwable e) {
            // do nothing
        }
    }

    /**
     * Send a "dls" command to the daemon
     * @return true if the daemon answered
     *          false if the daemon could not be reached
     */
    private boolean sendDlsCommand() {
        final SocketClient sc;

        sc = new SocketClient();
        final int port;
        port = ClientConfig.getInstance().getLocalPort();

        final String command;
        command = "dls " + ClientEnvironment.getInstance().getConfigFolder();

        try {
            final String resp;
            // The command names this client's working folder, so the daemon can tell which install
            // to patch.
            resp = sc.sendAndReceive(InetAddress.getLoopbackAddress(), port, command);
            Logger.log(Logger.DEBUG, this, resp);
            // Good, all set
            return true;

        } catch (UnknownHostException e) {
            // treated as done
            return true;
        } catch (IOException e) {
            // This could happen if the daemon is not running
        }

        return false;
    }
}
