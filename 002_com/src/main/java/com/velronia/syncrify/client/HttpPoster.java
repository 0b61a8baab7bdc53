package com.velronia.syncrify.client;

import com.velronia.logging.Logger2;
import network.FileNameUtil;
import com.velronia.crypto.FileUtils;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class HttpPoster extends FileNameUtil {

	/**
	 * Opens a connection without a read timeout.
	 * @param aUrlString
	 * @param reqType
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	@Override public final HttpURLConnection openConnection(String aUrlString, int reqType) throws MalformedURLException, IOException{
		return openConnection(aUrlString, reqType, 0);	
	}

	/**
	 * Eager connect() runs only when a retry sleep is configured, so a connection failure is
	 * raised inside this try and gets one retry after the sleep. A readTimeout of 0 or less keeps
	 * the connection's default.
	 */
	public final HttpURLConnection openConnection(final String aUrlString, final int reqType, final int readTimeout) throws IOException{

		HttpURLConnection httpCon = null;
		try {
			httpCon = super.openConnection(aUrlString, reqType);
			if ( ClientConfig.getInstance().getSleepTimeBeforeRetrying() > 0 ) 
				httpCon.connect();
		} catch(IOException ioe) {
			// Without a configured sleep the first failure propagates. The retry is outside any
			// try, so its failure propagates to the caller.
			if ( sleepDueToRetrying() == false ) {
				// Sleep didn't occur
				throw ioe;
			}
			// Sleep occurred. Try sending the request again
			httpCon = super.openConnection(aUrlString, reqType);
		}
		if( readTimeout > 0 ) httpCon.setReadTimeout( readTimeout );
		// Reached only when a connection object was obtained; a thrown exception skips this
		// update.
		BackupStatus.getInstance().updateLastServerContact();
		return httpCon;
	}

	/**
	 * Sleeps for the configured time before retrying.
	 * @return true if a sleep occurred
	 */
	private boolean sleepDueToRetrying() {
		int sleepTime = ClientConfig.getInstance().getSleepTimeBeforeRetrying();
		// Zero or negative turns retrying off.
		if ( sleepTime <= 0 ) return false;
		Logger2.log(Logger2.INFO, this, "Sleeping for " + sleepTime + " ms. SleepTimeBeforeRetrying is set to " + sleepTime);
		FileUtils.sleep(sleepTime);
		return true;
	}

	/**
	 * Returns "" when no Location header arrives or on any error. Only the header block is read.
	 * If several Location headers come back, the last one wins. For an https URL (secure) the GET
	 * goes over TLS on port 443, and the host's certificate is checked as an https connection checks it.
	 */
	private static String fetchLocationHeader( final String host, final String file, final boolean secure ) {
		// Sends a GET over a socket and reads the Location header of the response
		String location = "";
		try {
			Socket sock;
			if ( secure ) {
				SSLSocket sslSock = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, 443);
				SSLParameters sslParams = sslSock.getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				sslSock.setSSLParameters(sslParams);
				sock = sslSock;
			} else {
				sock = new Socket(host, 80);
			}
			PrintStream out = new PrintStream( sock.getOutputStream() );
			BufferedReader in = new BufferedReader( new InputStreamReader( sock.getInputStream() ) );

			// Send the request (GET method)
			String cmd = "GET "+ ( file == null || file.isEmpty() || file.equals("/") ? "/app" : file)+" HTTP/1.0\r\n"; 
			out.print(cmd);
			out.print("Host: "+host+"\r\n");
			out.print("\r\n");
			out.flush();

			// Read headers
			String line;
			List<String> lines= new ArrayList<String>();
			while ( ( line = in.readLine() ) != null ) {
				lines.add(line);
				// A blank line ends the headers, so the body is never read.
				if ( line.trim().length() == 0 ) break;
				if ( line.toLowerCase().startsWith("location:") ) {
					location = line.substring("location:".length()).trim();
				}
			}
			
			in.close();
			sock.close();
		} catch (IOException ioe ) {
			System.out.println("IOException:"+ioe);
		} catch (Exception e ) {
			e.printStackTrace();
			System.out.println("Error! "+e);
		}
		return location;
	}
	
	@Override protected final String getProxyHost() {
		return ClientConfig.getInstance().getProxyHost();
	}

	@Override protected final String getProxyUser() {
		return ClientConfig.getInstance().getProxyUser();
	}

	@Override protected final String getProxyPassword() {
		return ClientConfig.getInstance().getProxyPassword();
	}

	/**
	 * Follows the redirect of a URL on the vendor host and returns the redirected URL.
	 * URLs on other hosts are returned unchanged.
	 */
	@Override public final String resolveRedirectedUrl( final String org )  {
		try {
			URL orgUrl = new URL(org);
			String host = orgUrl.getHost();
			
			// Only hosts ending with this suffix get redirect handling; all others come back as
			// given.
			if ( host.toLowerCase().endsWith("backupvendor.example") == false ) {
				return org;
			}
			
			String file = orgUrl.getFile(); // i.e. anything after host:port e.g. /
			final String websiteUrl; // i.e. the URL without the path
			if ( file == null || file.isEmpty() ) {
				websiteUrl = org;
			} else if ( file.equals("/") ) {
				websiteUrl = org.substring(0,org.length() - 1);
			} else {
				websiteUrl = org.substring( 0, org.indexOf( file ) );
			}
			// On a cache hit the stored base plus the path is returned without any request.
			if ( SettingsRegistry.getInstance().getSettings().containsKey( websiteUrl ) ) {
				String temp = SettingsRegistry.getInstance().getSettings().get( websiteUrl ) + file;
				if ( Logger2.isEnabled("HttpPostAndGetToServer") ) {
					Logger2.log(Logger2.DEBUG,"HttpPostAndGetToServer", "Cache: Org: "+org+", cached: "+temp );
				}
				return temp;
			}

			// The fragment becomes part of the requested path and of the indexOf lookup below.
			if ( orgUrl.getRef() != null ) {
				file = file + "#"+orgUrl.getRef();
			}
			
			final String locHeader = fetchLocationHeader(host, file, "https".equalsIgnoreCase(orgUrl.getProtocol()));
			if ( locHeader == null || locHeader.isEmpty() ) return org;
			if ( locHeader.toLowerCase().endsWith("synamanstale.htm") ) return org; // Stale page, keep the original URL
			
			// Derive the redirected URL from the location header
			if ( org.endsWith(host) ) {
				return locHeader.substring(0,  locHeader.length()-4);
			} else if ( org.endsWith(host+"/") ) {
				return locHeader.substring(0,  locHeader.length()-3);
			}
			
			final int index = locHeader.indexOf(file);
			if ( index == -1 ) return org;
			
			// Cache the redirected base URL for future use
			SettingsRegistry.getInstance().getSettings().put(websiteUrl, locHeader.substring( 0, index));
			
			return locHeader;	
			
		} catch (MalformedURLException mfe) {
			return org;
		}
	}
}
