/*
 * Reads service settings from config/service.properties and then, based on the first command-line
 * argument, installs or uninstalls the Windows service or prints its install or uninstall
 * parameters through the inherited ServiceInstaller methods. The overridden getters feed those
 * methods values from the loaded properties, each falling back to a default when its key is
 * absent. The prop field must be assigned before any getter runs; main does this right after
 * construction. Both start and stop point at ServerService.
 */
package com.velronia.syncrify.server;

import com.velronia.commons.util.ServiceInstaller;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class ServerServiceInstaller extends ServiceInstaller {

  private Properties prop;

  @Override
  protected final String getClasspath() {

    // A relative path such as the default "lib" resolves against the process working directory.
    File dir = new File(this.prop.getProperty("lib.folder.path", "lib"));
    if (!dir.exists()) {
      LoggingFW.log(LoggingFW.ERROR, this, "Unable to locate " + dir.getAbsolutePath() + ". Cannot assign classpath.");
      // With no folder there is no classpath, and an empty string is returned rather than null.
      return "";
    }

    File[] children = dir.listFiles();
    if (children == null) {
      LoggingFW.log(LoggingFW.ERROR, this, "Lib folder did not return any children. Cannot assign classpath.");
      return "";
    }

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < children.length; i++) {
      // The extension check ignores case, so "A.JAR" is included, while non-jar files and
      // subfolders are skipped.
      if (children[i].getName().toLowerCase().endsWith(".jar")) {
        String s = children[i].getAbsolutePath();
        if (buf.length() == 0) {
          buf.append(s);
        }
        else {
          // The entries are joined with ";", the Windows path separator. For example, a.jar and
          // b.jar give "C:\svc\lib\a.jar;C:\svc\lib\b.jar", in the order listFiles returns them.
          buf.append(";").append(s);
        }
      }
    }
    return buf.toString();
  }

  @Override
  protected final String getLogDir() {
    // Location of the log files
    File f = new File(this.prop.getProperty("log.folder.path", "logs"));
    return f.getAbsolutePath();
  }

  @Override
  protected final String getDisplayName() {
    return this.prop.getProperty("service.description", "Syncrify Server");
  }

  @Override
  protected final String getExecutablePath() {
    return this.prop.getProperty("service.exe.name", "Syncrify.exe");
  }

  @Override
  protected final String getServiceName() {
    return this.prop.getProperty("service.name", "Syncrify");
  }

  @Override
  protected final String getStartClass() {
    // Fully qualified name of the startup class
    return ServerService.class.getName();
  }

  @Override
  protected final String getStopClass() {
    // Fully qualified name of the class handling the stop request
    return ServerService.class.getName();
  }

  /**
   * Builds JVM option arguments from every property whose key starts with "additional.options.". The first one is
   * written as --JvmOptions=value, every following one as ++JvmOptions=value.
   * 
   * @param separator
   *          String to be used as separator. Typically new line character
   */
  @Override
  protected final String getPidSuffix(String separator) {

    Properties prop = this.prop;

    StringBuffer buf = new StringBuffer();
    // Properties enumerates its keys in hash order, not file order, so the option that gets "--"
    // may not be the first one in the file.
    Enumeration enu = prop.keys();
    while (enu.hasMoreElements()) {
      Object key = enu.nextElement();
      String keyString = key.toString();
      if (!keyString.startsWith("additional.options.")) {
        continue;
      }

      if (buf.length() == 0) {
        // The separator comes before every entry, including the first. For example, two options
        // with "\n" give "\n--JvmOptions=A\n++JvmOptions=B", and no matching keys give "".
        buf.append(separator).append("--JvmOptions=").append(prop.getProperty(keyString));
      }
      else {
        buf.append(separator).append("++JvmOptions=").append(prop.getProperty(keyString));
      }
    }
    return buf.toString();
  }

  /**
   * This must be invoked using proper command-line parameters <br>
   * 
   * <pre>
   * [-installService]
   * [-uninstallService]
   * [-dri] = Display Registry Information
   * [-dru] = Display Uninstall Information
   * 
   * Load properties from the configuration file
   * </pre>
   */
  public static void main(String[] args) {

    if (args.length == 0) {
      System.out.println("Usage: ServerServiceInstaller [-installService] [-uninstallService]");
      return;
    }

    ServerServiceInstaller installer = new ServerServiceInstaller();
    installer.prop = new Properties();
    // The file is resolved against the working directory; if it is missing, every getter uses its
    // default.
    File f = new File("config", "service.properties");
    if (f.exists()) {
      try {
        FileReader fr = new FileReader(f);
        installer.prop.load(fr);
        fr.close();
      }
      catch (IOException e) {
        // A read failure is only logged, and execution continues with whatever properties were
        // loaded.
        LoggingFW.log(LoggingFW.ERROR, installer, e.getMessage());
      }
    }

    try {
      // The match ignores case; an unrecognized first argument does nothing.
      if (args[0].equalsIgnoreCase("-installService")) {
        installer.startService(true);
      }
      else if (args[0].equalsIgnoreCase("-uninstallService")) {
        installer.deleteService();
      }
      else if (args[0].equalsIgnoreCase("-dri")) {
        StringBuffer buf = new StringBuffer();
        // A space separator keeps the printed parameters on one console line.
        installer.appendInstallParams(buf, " ");
        System.out.println(buf.toString());
      }
      else if (args[0].equalsIgnoreCase("-dru")) {
        StringBuffer buf = new StringBuffer();
        installer.appendDeleteParams(buf, " ");
        System.out.println(buf.toString());
      }
    }
    catch (Throwable t) {
      // Any failure, including an Error, is logged and not rethrown, so main returns normally.
      LoggingFW.log(LoggingFW.ERROR, "ServerServiceInstaller", t.getMessage(), t);
    }

  }

}
