package com.velronia.syncrify.client;

import java.net.Socket;

import logging.Logger;
import com.velronia.commons.callback.Action;
import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.status.StatusServer;
import app.crypt.HostInfo;

/**
 * Status server is used to communicate with the client to provide real time status of the operation the client is performing. This
 * class is responsible for starting the status server at a supplied port, and then on request, creates handlers on which people can
 * request status from.
 */
public final class StatusServerManager implements SocketHandlerFactory
{
    /**
     * Type codes passed as ssType and handed to each MonitorSession.
     */
    public static final class StatusServerType
    {
        public static final int FIRST_KIND = 1;
        
        private static int secondKind = 2;
        
        public static final int THIRD_KIND = 3;
    }
    
    private static StatusServerManager instance = null;
    
    /**
     * Status server is used to communicate the real time status of the ongoing operation of the client.   
     */
    private StatusServer statusServer;
    
    /**
     * This value is set up when the factory is instantiated.
     */
    private int serverType;

    /**
     * Constructor, this method is private. one should not use this object directly. They should rather ask class to give the instance,
     * using getInstance() method. On failure, the following ports are tried.
     * 
     * @param statusPort
     * @param myType
     */
    private StatusServerManager(int statusPort, int myType)
    {
        this.serverType = myType;
        boolean started = false;
        int tryPort = statusPort;
        // Tries up to 20 ports in a row starting at statusPort. If none works, the manager still
        // exists, and statusServer holds the last failed attempt.
        for (int loop=0; loop < 20 && !started; loop++)
        {
            started = startStatusServer(tryPort);
            if (!started)
            {
                Logger.log(Logger.WARN, this, "Unable to start Monitoring server on port " + tryPort + ". Will attempt to start on " + ++tryPort);
            }
        }
    }

    /**
     * Starts status server at the supplied status port.
     * @param statusPort
     */
    private boolean startStatusServer(int statusPort)
    {
        try
        {
            // A port of zero or below creates no server but still counts as started, so the retry
            // loop ends.
            if (statusPort > 0)
            {
                statusServer = new StatusServer(this);
                // Unless remote access is allowed, the server binds only to loopback, making it
                // reachable from this machine only.
                if (ClientConfig.getInstance().getRemoteControlMode() != ClientConfig.REMOTE_CONTROL_OFF)
                {
                    statusServer.start2(statusPort);
                } else
                {
                    statusServer.startOnAddress(statusPort, HostInfo.getLoopbackAddress());
                }
            }
            return true;
        }
        catch (Exception e)
        {
            Logger.log(Logger.ERROR, "SyncrifyStatusServer", "Unable to start Status server. " + e.getMessage());
            return false;
        }

    }

    /**
     * There is only one status server for a client, This method returns that instance. There is no need to create more than one.
     * 
     * @param statusPort
     *            status port to bind the server to.
     * @param ssType
     *            the type of the status server.
     */
    public static StatusServerManager getInstance(int statusPort, int ssType)
    {
       // The port and type from the first call stay fixed. Later arguments are ignored.
       if (instance == null)
       {
           instance = new StatusServerManager(statusPort, ssType);
       }
       return instance;
    }

    /**
     * Allows clients of this factory to create a new handler.
     */
    @Override
    public final Action createHandler(Socket socket)
    {
        return new MonitorSession(socket, serverType);
    }
}
