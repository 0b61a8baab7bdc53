/*
 * Holds every setting for one backup run as a single value object. The constructor copies each
 * argument into a field and builds a ClientProfile from the remote URL, and the getters hand those
 * values back unchanged. Only the report file can change after construction, through
 * setReportFile.
 */
package com.velronia.syncrify.client;

import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

public final class BackupDefinition
  {
  private File    baseFile;
  private String  profileLabel;
  private String  remoteUrl;
  private String  host;
  private int     port;
  /**
   * Built once in the constructor from remoteUrl, so it always matches the URL given at
   * construction.
   */
  private ClientProfile credentials;
  private String  profileName;

  private String authToken;
  private File    targetDir;
  private String  userEmail;
  private String  userPassword;
  private int     bufferSize;
  private int     threadCount;
  private int     timeout;
  private String  profileDir;
  private boolean verbose;
  private boolean skipUnchanged;
  private boolean dryRun;
  private boolean compressed = false;
  /**
   * Stays null until setReportFile is called, because it is not a constructor argument.
   */
  private File    reportFile = null;
  private List    fileList;
  private DataOutputStream outputStream;

  /**
   * Arguments are matched by position, and many share a type (several Strings, ints and booleans),
   * so swapping two of them still compiles; the order here also differs from the field order
   * above.
   */
  public BackupDefinition(int port, boolean verbose, String profileLabel, String host, String remoteUrl, File baseFile, String userEmail, String profileDir,
      String authToken, List fileList, DataOutputStream outputStream, String profileName, String userPassword, File targetDir, boolean dryRun,
      boolean skipUnchanged, int bufferSize, int timeout, int threadCount, boolean compressed)
    {
    this.port = port;
    this.verbose = verbose;
    this.profileLabel = profileLabel;
    this.host = host;
    this.remoteUrl = remoteUrl;
    this.baseFile = baseFile;
    this.userEmail = userEmail;
    this.profileDir = profileDir;
    this.authToken = authToken;
    this.fileList = fileList;
    this.outputStream = outputStream;
    this.profileName = profileName;
    this.userPassword = userPassword;
    this.targetDir = targetDir;
    this.dryRun = dryRun;
    this.skipUnchanged = skipUnchanged;
    this.bufferSize = bufferSize;
    this.timeout = timeout;
    this.threadCount = threadCount;
    this.compressed  = compressed;
    // Runs after remoteUrl is assigned, since it reads the field rather than the parameter.
    credentials = new ClientProfile(this.remoteUrl);
    }

  public final File getBaseFile()
    {
    return baseFile;
    }

  /**
   * Returns the stream that was passed in; this object neither opens nor closes it.
   */
  public final DataOutputStream getOutputStream()
    {
    return outputStream;
    }

  public final int getThreadCount()
    {
    return threadCount;
    }

  public final int getBufferSize()
    {
    return bufferSize;
    }

  public final int getTimeout()
    {
    return timeout;
    }

  public final String getProfileName()
    {
    return profileName;
    }

  /**
   * Returns the caller's list itself, so changes made through either reference are seen by both.
   */
  public final List getFileList()
    {
    return fileList;
    }

  public final File getTargetDir()
    {
    return targetDir;
    }

  public final int getPort()
    {
    return port;
    }

  public final String getHost()
    {
    return host;
    }

  public final ClientProfile getCredentials()
    {
    return credentials;
    }

  public final String getRemoteUrl()
    {
    return remoteUrl;
    }

  public final String getUserEmail()
    {
    return userEmail;
    }

  public final File getReportFile()
    {
    return reportFile;
    }

  public final String getUserPassword()
    {
    return userPassword;
    }

  public final String getAuthToken()
    {
    return authToken;
    }

  public final String getProfileDir()
    {
    return profileDir;
    }

  public final String getProfileLabel()
    {
    return profileLabel;
    }

  public final boolean isDryRun()
    {
    return dryRun;
    }

  public final boolean isSkipUnchanged()
    {
    return skipUnchanged;
    }

  public final boolean isVerbose()
    {
    return verbose;
    }

  public final boolean isCompressed()
    {
    return compressed;
    }

  /**
   * The only mutator: a later call replaces the previous report file, and passing null restores
   * the unset state.
   */
  public final void setReportFile(File reportFile)
    {
    this.reportFile = reportFile;
    }
  }
