package com.velronia.syncrify.server;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.BootLoader;

/**
 * Entry point invoked by the Windows service wrapper through the start and stop methods.
 */
public class ServerService {

  private static boolean stopRequested = false;

  /**
   * This should have been invoked by the windows service only
   */
  public static void start(String[] args) {
    System.out.println("Starting service...");
    main(args);
  }

  /**
   * Starts the server and keeps this thread alive until a stop is requested
   */
  public static void main(String[] args) {
    BootLoader.main(args);
    System.out.println("Current directory: " + System.getProperty("user.dir"));
    // stop() calls System.exit right after setting the flag, so the JVM ends without waiting for
    // this loop to see it. The loop only keeps the thread alive between 20-second sleeps.
    while (stopRequested == false) {
      GenericUtils.sleep(20000);
      System.out.println("Slept");
    }
  }

  public static void stop(String[] args) {
    System.out.println("Stopping service...");
    stopRequested = true;
    System.exit(0);
  }

  private ServerService() {
  }

}
