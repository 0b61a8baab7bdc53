package com.velronia.syncrify.server;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.BootLoader;

/**
 * Java Service wrapper. This class is loaded by the service wrapper and is responsible to fire off the bootloader.
 * 
 */
public class ServerService {

    /**
     * Not volatile; stop exits the JVM directly, so the loop never has to see the change.
     */
    private static boolean stopRequested = false;

    private ServerService()
    {
    }

    public static void start(String args[])
    {
        System.out.println("Starting service...");
        ServerService.main(args);
    }

    public static void main(String args[])
    {
        BootLoader.main(args);
        System.out.println("Current directory: " + System.getProperty("user.dir"));
        // BootLoader.main is expected to return; this loop then keeps the service's main thread
        // alive until the JVM exits.
        while(! stopRequested)
        {
            GenericUtils.sleep(20000);
            System.out.println("Slept");
        }
    }


    public static void stop(String args[])
    {
        System.out.println("Stopping service...");
        stopRequested = true;
        // Ends the JVM right away instead of waiting for the loop to notice stopRequested.
        System.exit(0);
    }

}
