/*
 * Extends the shared HTTP client so that each successfully opened connection is reported to
 * ClientStatusManager, and so that the proxy host, user and password come from ClientConfig.
 */
package com.velronia.syncrify.client;

import java.io.IOException;
import java.net.HttpURLConnection;

import com.velronia.http.HttpClient;

public final class ServerConnection extends HttpClient
  {
  @Override
  public final HttpURLConnection openConnection2( String absoluteUrl, int timeout ) throws IOException
    {
    HttpURLConnection connection = super.openConnection2( absoluteUrl, timeout );
    // Runs only after super returns, so a connection attempt that throws is not marked.
    ClientStatusManager.getInstance().markProcessed();
    return connection;
    }

  @Override
  protected final String getProxyHost()
    {
    // Read from ClientConfig at call time rather than cached in this class.
    return ClientConfig.getInstance().getProxyHost();
    }

  @Override
  protected final String getProxyPassword()
    {
    return ClientConfig.getInstance().getProxyPassword();
    }

  @Override
  protected final String getProxyUsername()
    {
    return ClientConfig.getInstance().getProxyUser();
    }
  }
