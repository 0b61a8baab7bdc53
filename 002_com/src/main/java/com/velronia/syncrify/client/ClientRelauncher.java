/*
 * Starts a fresh copy of the client as a separate process, using a lazily created singleton that
 * holds the arguments to repeat. relaunch first looks in the working directory for a launcher
 * .exe. Failing that, it opens the enclosing .app bundle on macOS, or runs the JVM on Loader.jar
 * elsewhere. The saved arguments are copied with every earlier -Loader.sleep pair removed and one
 * new pair appended, so repeated relaunches do not stack the option. A failed exec leaves its
 * message in lastError.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;
import app.util.OsUtils;
import util.ProcessLauncher;

public final class ClientRelauncher
{
  private static ClientRelauncher instance = null;

  private String[] commandArgs;
  /**
   * Set only when exec throws; a successful relaunch leaves any earlier message in place.
   */
  private String lastError;

  public final String getLastError() {
    return this.lastError;
  }

  public final void setCommandArgs(String[] args) {
    this.commandArgs = args;
  }

  public final boolean relaunch() {
    List<String> cmdLine = new ArrayList<>();

    String appPath = findLauncherExecutable();

    // With no launcher found, macOS hands off to the app bundle and returns that result directly,
    // skipping the argument handling below.
    if (appPath == null) {
      if (OsUtils.isMac()) {
        return relaunchFromMacApp();
      }

      appPath = ClientEnvironment.getInstance().getJvmPath(null);

      cmdLine.add(appPath);
      cmdLine.add("-jar");
      // Loader.jar is a relative path, resolved against the working directory the child inherits,
      // because exec is given no directory.
      cmdLine.add("Loader.jar");
    } else {
      cmdLine.add(appPath);
    }

    if (this.commandArgs != null) {
      boolean skipNext = false;

      // Copy the original arguments, dropping any earlier -Loader.sleep option and its value
      for (String oneCmdArg : this.commandArgs) {
        if (skipNext) {
          skipNext = false;
          continue;
        }
        // Example: arguments -x, -Loader.sleep, 100, -y become -x, -y before the new pair is
        // added; a trailing -Loader.sleep with no value is simply dropped.
        if (oneCmdArg.equals("-Loader.sleep")) { skipNext = true; continue; }

        cmdLine.add(oneCmdArg);
      }
    }

    cmdLine.add("-Loader.sleep");
    cmdLine.add("5000");

    // Only gives toArray the element type.
    String[] dummy = new String[0];

    System.out.println("Executing: " + String.join(" ", cmdLine));
    try {
      // A null environment makes the child inherit this process's environment; true means only
      // that the process started.
      Runtime.getRuntime().exec(cmdLine.toArray(dummy), null);
      return true;
    } catch (Exception e) {
      System.out.println("Unable to start client. " + e.getMessage());
      this.lastError = e.getMessage();
      return false;
    }
  }

  private boolean relaunchFromMacApp() {
    String userDir = System.getProperty("user.dir");
    String appName = null;

    // Walk up from the working directory to the enclosing .app bundle
    for (int i = 0; i < 400; i++) {
      // Each pass rebuilds a File from userDir and climbs one level; reaching the filesystem root
      // returns false.
      File remainingPath = new File(userDir);
      if (remainingPath.getName().endsWith(".app")) {
        appName = remainingPath.getAbsolutePath();
        break;
      }
      remainingPath = remainingPath.getParentFile();
      if (remainingPath == null) {
        return false;
      }
      userDir = remainingPath.getAbsolutePath();
    }

    // Reached only after 400 levels were walked without finding a bundle or the root.
    if (appName == null) {
      Logger2.log(Logger2.ERROR, this, "Path for app is null");
      return false;
    }

    ProcessLauncher starter = new ProcessLauncher();
    // Unlike the exec path, the saved arguments are not passed to the bundle.
    starter.start(new String[] { "open", appName }, null);
    return true;
  }

  private ClientRelauncher() {}

  public static ClientRelauncher getInstance() {
    if (instance == null) {
      instance = new ClientRelauncher();
    }
    return instance;
  }

  private static String findLauncherExecutable() {
    File folder = new File("").getAbsoluteFile();
    File[] files = folder.listFiles();
    // listFiles returns null when the folder can't be listed.
    if (files == null) return null;

    List<File> candidates = new ArrayList<>();

    // An .exe only counts as the launcher when its matching .lax file exists
    for (File oneFile : files) {
      if (!oneFile.getName().endsWith(".exe")) {
        continue;
      }
      String laxFile = oneFile.getName().substring(0, oneFile.getName().length() - 4) + ".lax";

      // The .lax name is bare, so it is checked against the working directory, the same folder
      // being listed; for example, Client.exe counts only if Client.lax exists.
      if (!(new File(laxFile)).exists()) {
        continue;
      }
      candidates.add(oneFile);
    }

    if (candidates.size() > 0) {
      // With several candidates the first in listFiles order wins, and that order is not
      // specified.
      return candidates.get(0).getAbsolutePath();
    }
    return null;
  }
}
