package com.velronia.syncrify.client;

import errors.SyncException;
import app.build.ServerConfig;

import com.velronia.syncrify.api.SyncriBoxCredentials;

import com.velronia.syncrify.client.ClientConfig;
import com.velronia.commons.exception.VelroniaException;
import fileops.FileOperations;
import network.FileNameUtil;
import logging.Logger;
import app.crypt.AesFileCrypter;
import com.velronia.crypto.Base64Codec;
import app.crypt.ClientUtils;
import app.crypt.HostInfo;
import app.crypt.OsDetector;
import app.crypt.SocketClient;
import app.crypt.TokenList;
import app.xml.XmlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public final class FileListFetcher {
	
	/**
	 * Test the HTTP connectivity with the server. This method returns one of the following
	 * based on the results of the test -
	 * 
	 *   1) Returns  1 if everything went fine
	 *   2) Returns  2 if the firewall is interfering with the server to client communication. 
	 *                 That means, stream of data is doctored when it arrives at the client. 
	 *                 Most likely, it involves packet level inspection mechanism in the firewall.
	 *   3) Returns  3 if the firewall is interfering with the client to server communication
	 *   4) Returns -1 if no answer is received from the server.
	 *   5) Returns -2 if client is unable to contact the server at all or something serious happened
	 *   6) Returns -3 if the server returned unexpected data
	 */
	public final int testFirewall(String p_serverUrl) {
		p_serverUrl = toAppUrl(p_serverUrl);
		HttpProbe f = new HttpProbe();
		Map<String, String> l_args = new HashMap<String, String>();
		try {
			
			String g, i, e, s;
			g="EICAR-STANDARD-ANTIV"; i="\\PZX54(P^)7CC)7}$"; s = "IRUS-TEST-FILE!$H+H*"; e = "X5O!P%@AP[4";
			if (System.currentTimeMillis() < 0) {
				g="asdfasfasf"; i="asdfasfasdf"; s = "asdfasdfasdf"; e = "asdfasfas";
			}
			
			final StringBuffer l_buf = new StringBuffer();
			// The order of assembly is e, i, g, s, not the order the pieces were declared in. The
			// server-to-client check below compares the echoed text with this exact string, so
			// changing the order or any piece breaks that comparison.
			l_buf.append(e).append(i).append(g).append(s);
			final String l_data = l_buf.toString(); 
			
			//
			// Test client to server transmission 
			//
			l_args.put("operation", "fwt");
			l_args.put("st", "c2s");
			l_args.put("p", l_data);
			l_args.put("cid", ClientConfig.getInstance().getClientId() + " - " + HostInfo.getHostName2());
			String l_answer = f.post(p_serverUrl, l_args);
			if (l_answer == null) {
				Logger.log(Logger.ERROR, this, "Unexpected answer received from server when trying to run testFW.");
				return -1;
			}
			
			// The client-to-server leg is judged by the reply text. "ok" in any case, surrounded
			// by any whitespace, means the payload arrived intact. A reply beginning with "error:"
			// means it was altered. Anything else is treated as an unexpected answer.
			if (l_answer.trim().equalsIgnoreCase("ok")) { // <-- Ok means client to server transmission is working
			
				// 
				// Test server to client transmission. 
				//
				l_args.clear();
				l_args.put("operation", "fwt");
				l_args.put("st", "s2c");
				byte [] bytes = f.postForBytes(p_serverUrl, l_args, 10000);
				String result = new String(bytes, "UTF-8");
				// The comparison is exact. Any byte changed in transit, including added
				// whitespace, is reported as interference (2), not as success.
				if (result.equals(l_data)) {
					return 1;
				} else {
					Logger.log(Logger.WARN, this, "Data returned from the server back to the client appears to be filtered by a firewall. Packet level inspection in an intermediate firewall can cause errors when using Syncrify.");
					return 2;
				}
			} else if (l_answer.toLowerCase().startsWith("error:")) {
				Logger.log(Logger.WARN, this, "Data sent from client to server appears to be filtered by a firewall. Packet level inspection in an intermediate firewall can cause errors when using Syncrify.");
				return 3;
			} else {
				Logger.log(Logger.WARN, this, "Server returned unexpected data for testFW. " + l_answer); 
				return -3;
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to contact server due to IOException: " + e.getMessage());
			return -2;
		} catch (Throwable t) {
			// Any failure that is not an IOException, such as a null byte array from postForBytes,
			// is also mapped to -2. Callers therefore cannot tell a transport failure from a
			// parsing failure.
			Logger.log(Logger.ERROR, this, "Unable to contact server due to IOException: " + t.getMessage());
			return -2;
		}
	}
	
	/**
	 * Parse a multi-line string representing file entries
	 */
	public final List<FileStatus> parseFileEntries(final String p_dataFromServer) {
		final List<FileStatus> l_answer = new ArrayList<FileStatus>();
		// A null argument makes the StringReader constructor throw a NullPointerException. An
		// empty string yields an empty list.
		LineNumberReader l_r = new LineNumberReader(new StringReader(p_dataFromServer));
		while (true) {
			try {
				String l_line;
				// readLine on a StringReader does not fail in practice. If it did, the loop would
				// retry without advancing. A line that FileStatus rejects is logged and skipped,
				// and parsing goes on with the next line.
				if ((l_line = l_r.readLine()) == null) break;
				l_answer.add(new FileStatus(l_line));
			} catch (IOException e) {
				Logger.log(Logger.ERROR, this, e.getMessage() + " dataFromServer: " + p_dataFromServer);
			} catch (SyncException e) {
				Logger.log(Logger.ERROR, this, e.getMessage() + " - dataFromServer: " + p_dataFromServer);
			}
		}
		return l_answer;
	}
	
	/**
	 * Build a sync candidate for a file of the given profile. If the profile
	 * includes the top level folder, the candidate also gets the folder details
	 * and the relative path of the file.
	 */
	public static VersionClient buildSyncCandidate(final ClientProfile profile, final String topLevelFolder, final File fileOnClient) {
		final VersionClient candidate = new VersionClient();
		candidate.setPassword(profile.getWorkingPassword());
		candidate.setUid(profile.getUserEmail());
		// Passing -1 as the host index asks the profile for its server URL without choosing a
		// specific host.
		candidate.setServerUrl(profile.getServerUrlForHost(-1));
		candidate.setProfileName(profile.getProfileName());
		final BackupJob fileHolder = profile.findIncludedByLocalPath(topLevelFolder);
		if (fileHolder != null) {
			candidate.setServerPath(fileHolder.getServerPath());
			candidate.setTopLevelFolder(fileHolder.getPath());
			candidate.setValid(true);
			// The relative path is computed from the candidate's own top level folder and mounting
			// point. These must therefore be derivable from the folder name and local path that
			// were just set.
			candidate.setRelativePath(ClientProfile.relativePathFor(candidate.getTopLevelFolder(), candidate.getServerPath(), fileOnClient));
		} else {
			candidate.setValid(false);
		}
		return candidate;
	}
	
	/**
	 * Delete the profile from the server. Returns false if the server reports
	 * an error or cannot be contacted.
	 */
	public final boolean deleteProfile(final ClientProfile lp) {
		boolean l_answer = true;
		try {
			Map<String, String> l_args = new HashMap<String, String>();
			l_args.put("operation", "delProfile");
			l_args.put("uid", lp.getUserEmail());	
			l_args.put("pwd", lp.getWorkingPassword());				
			l_args.put("pn", lp.getProfileName());		
			HttpProbe httpTester = new HttpProbe();
			String l_response = httpTester.post(lp.getServerUrlForHost(-1) + "/app", l_args);
			
			// A null response is counted as success. Only a reply starting with "ERROR"
			// (case-sensitive) or an IOException makes this method return false.
			if (l_response != null) {
				if (l_response.startsWith("ERROR")) {
					l_answer = false;
				}
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Error occurred while sending a request to the server to delete profile. " + e.getMessage());
			l_answer = false;
		}
		return l_answer;
	}
	
	/**
	 * Cleanup remote files of an included folder (or a single included file).
	 * Not a critical error if this method fails; problems are only logged.
	 * 
	 * This call can result in deleting all the files in a folder on the remote 
	 * server.
	 */
	public final void deleteRemoteFiles(final BackupJob p_folder, final String p_serverUrl, final String p_uid, 
			final String p_pwd, final String p_profileName) {
		try {
			String l_fileName = "";
			// A blank folder name marks an included single file. In that case only the file's bare
			// name is sent, and the server limits deletion to that file. Otherwise fileName is "",
			// which covers the whole folder.
			if (p_folder.getServerPath().trim().length() <= 0) {
				l_fileName = p_folder.getPath();
			}
			if (l_fileName.length() > 0) l_fileName = new File(l_fileName).getName();
			
			Map<String, String> l_args = new HashMap<String, String>();
			l_args.put("operation", "rtlf");
			l_args.put("uid", p_uid);	
			l_args.put("pwd", p_pwd);				
			l_args.put("profileName", p_profileName);		
			l_args.put("folderName", p_folder.getServerPath());
			l_args.put("fileName", l_fileName);
			
			HttpProbe httpTester = new HttpProbe();
			String l_response = httpTester.post(p_serverUrl + "/app", l_args, "UTF-8");
			if (l_response == null) return;
			// A reply starting with "000" means success. A null reply is also silently accepted.
			if (l_response.startsWith("000")) return; 
			Logger.log(Logger.ERROR, this, "Unable to delete files from the server. Server response: " + l_response);				
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Error occurred while sending a request to the server to delete profile. " + e.getMessage());
		}
	}	
	
	/**
	 * Make sure that the file exists on the server, it has the same size, same timestamp and 
	 * exactly the same md5 signature. 
	 * 
	 * Returns TRUE if the file can be found and it matches local file in terms of 
	 * timestamp, size as well as MD5.  
	 * 
	 * Returns FALSE the under the following conditions	
	 *  - File is not found on the server
	 *  - Size doesn't match
	 *  - Timestamp doesn't match
	 *  - MD5 signature doesn't match or cannot be calculated
	 */
	public final boolean isFileInSync(final String aServerUrl, final String aFolder, final String aProfileName, final String aUid,
			final String aPwd, final String aEncryptionPassword, final File aFile, final String aMountingPoint,
			final String aMD5Sig, final boolean aIsDynamic) throws IOException {
		
		final String l_relativePath = ClientProfile.relativePathFor(aFolder, aMountingPoint, aFile);
		final FileListFetcher lc = new FileListFetcher();
		
		// Fetch file info from server 
		final SyncFileInfo l_syncInfo = lc.fetchSyncFileInfo(aServerUrl, aProfileName, aUid, aPwd, aEncryptionPassword, l_relativePath, aIsDynamic);
		if (l_syncInfo == null) return false;
		
		// Size must match and timestamps may differ by less than 4 seconds
		final boolean l_basicInfoMatch = (aFile.length() == l_syncInfo.getSize() && 
		                                  Math.abs(aFile.lastModified() - l_syncInfo.getLastModified()) < 4000);
		if (!l_basicInfoMatch) return false;
		
		final String l_md5Sig = l_syncInfo.getMd5();
		
		// Use the supplied signature of the local file if there is one, otherwise calculate it
		String l_actualMd5;
		try {
			// A blank or whitespace-only supplied signature is ignored, and the file is hashed
			// from disk instead.
			if (aMD5Sig != null && aMD5Sig.trim().length() != 0) {
				l_actualMd5 = aMD5Sig;
			} else {
				l_actualMd5 = AesFileCrypter.md5File(aFile);
			}
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
			return false;
		}
		// The server's MD5 is the receiver of equals. A server row without an MD5 would throw a
		// NullPointerException here, which is not caught.
		return l_md5Sig.equals(l_actualMd5);
	}
	
	/**
	 * Check to see if the p_profileName exists on the server pointed to by 
	 * p_serverHost name, p_userEmail and p_password.
	 * @return 1 if the profile name already exists on the server, 0 if it does not
	 *         and -1 if the server cannot be contacted.
	 */
	public final int checkProfileExists(final String p_profileName, final String p_serverHost, final String p_userEmail, final String p_password) {
		try {
			// A null reply from the server is treated as the server not being reachable.
			String l_serverData = fetchProfileNames(p_serverHost, p_userEmail, p_password, false);			
			if (l_serverData == null) return -1;
			LineNumberReader l_r = new LineNumberReader(new StringReader(l_serverData));			
			String l_temp;
			while ((l_temp = l_r.readLine()) != null) {
				// Profile names are matched ignoring case and surrounding whitespace.
				if (l_temp.trim().equalsIgnoreCase(p_profileName)) return 1;
			}
		} catch (IOException e1) {
			Logger.log(Logger.ERROR, this, "Unable to connect to the server. " + e1.getMessage());
			return -1;
		}			
		return 0;
	}

	/**
	 * Returns TRUE if the local client jar file is older than the one on the server.
	 */
	public final boolean isRtFileStale(String p_serverUrl) {
		final long l_lmdOnServer = fetchRemoteLastModified(p_serverUrl);				
		// Values below 1000 are the error codes 0 and 1 from fetchRemoteLastModified, or are
		// otherwise implausible. They never mark the jar as stale.
		if (l_lmdOnServer < 1000) return false;
		File l_justTheFile = ClientEnvironment.getInstance().getClientJarFile();
		
		if (l_justTheFile.exists()) {
			// A missing local jar is never considered stale.
			if (l_justTheFile.lastModified() < l_lmdOnServer) return true;
		}
		return false;
	}
	
	/**
	 * Fetches the app config from the server. No errors are thrown 
	 * if it cannot complete the job; null is returned instead.
	 */
	public final ServerConfig fetchConfig(final SyncriBoxCredentials aCredentials) {
		try {
			String suffix = toAppUrl(aCredentials.getServerUrl());
			
			HttpProbe httpTester = new HttpProbe();
			Map<String, String> l_args = new HashMap<String, String>();
			l_args.put("operation", "authConf");
			l_args.put("uid", aCredentials.getUid().trim());		
			l_args.put("pwd", aCredentials.getPwd());
			String l_response = httpTester.post(suffix, l_args, "UTF-8");
			if (l_response == null) return null;
			
			final ServerConfig l_answer = new ServerConfig(l_response);
			if (!l_answer.isValid()) return null;
			return l_answer;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Error fetching config from server. " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * List the profiles available on the server. Returns a list of String objects 
	 * representing the list of profiles. If an error occurs it returns null and,
	 * where the reason is known, appends it to lastError.
	 */
	public final List<String> listProfiles(final String p_serverHost, final String p_userEmail, 
			                        	final String p_password, 
			                        	final boolean p_excludeCurrentHostName,
			                        	final StringBuffer lastError) {
		final List<String> l_answer = new ArrayList<String>();
		
		String l_data;
		try {
			l_data = fetchProfileNames(p_serverHost, p_userEmail, p_password, p_excludeCurrentHostName);
		} catch (IOException e) {
			lastError.append("IO Exception: " + e.getMessage());
			return null;
		} 
		if (l_data == null) return null;
		
		// A lone "-" is the server's signal that authentication failed.
		if (l_data.trim().equals("-")) {
			lastError.append(Messages.getInstance().getString("ERROR_AUTH_FAILED"));
			return null;
		}
		
		LineNumberReader l_r = new LineNumberReader(new StringReader(l_data));
		
		try {
			String l_temp;
			while ((l_temp = l_r.readLine()) != null) {
				// Blank lines are dropped. Kept lines are not trimmed.
				if (l_temp.trim().length() == 0) continue;
				l_answer.add(l_temp);
			}
		} catch (IOException e) {}
		return l_answer;	
	}
	
	/**
	 * Make sure we put the entire URL to app
	 */
	public static String toAppUrl(final String aServerHost) {
		try {
			return ClientUtils.normalizeUrl(aServerHost) + "/app";
		} catch (MalformedURLException e) {
			Logger.log(Logger.WARN, "ClientUtilities", "Unable to parse URL: " + aServerHost + ". " + e.getMessage());
			// This is the fallback when the URL cannot be normalized. It appends "/app" without
			// ever doubling it: "h/app" stays the same, "h/" becomes "h/app", and "h" becomes
			// "h/app".
			if (aServerHost.endsWith("/app")) return aServerHost;
			if (aServerHost.endsWith("/")) return aServerHost + "app";
			return aServerHost + "/app";
		}
	}

	/**
	 * List the folders suggested by the server depending on OS.
	 * If there is an error, this method returns null. 
	 */
	public final List<String> fetchDefaultFolders(final String p_host) {
		final List<String> l_answer = new ArrayList<String>();
		try {
			final String l_url = toAppUrl(p_host) + "?operation=dfoc";
			HttpProbe l_httpTester = new HttpProbe();
			final String l_response = l_httpTester.get(l_url);
			XmlReader l_xmlHelper = new XmlReader(l_response);
			
			String l_data;
			if (OsDetector.isWindows()) {
				l_data = l_xmlHelper.readElement("windows");
			} else if (OsDetector.isMac()) {
				l_data = l_xmlHelper.readElement("mac");
			} else {
				l_data = l_xmlHelper.readElement("linux");
			}
			
			// Parse the data and build the list
			String [] l_splits = ClientUtils.splitLines(l_data);
			for (String l_pathName : l_splits) {
				if (l_pathName.startsWith("$USERHOME")) {
					// Each placeholder's length is cut off and the rest of the path is kept. For
					// example, "$USERHOME/x" becomes the user's home directory followed by "/x",
					// because "$USERHOME" is 9 characters. Entries without a known placeholder are
					// dropped.
					l_answer.add(System.getProperty("user.home") + l_pathName.substring(9));
				} else if (l_pathName.startsWith("$DESKTOP")) {
					l_answer.add(System.getProperty("user.home") + ClientUtils.pathSeparator + "Desktop" + l_pathName.substring(8));
				} else if (l_pathName.startsWith("$DOCUMENTS")) {
					l_answer.add(System.getProperty("user.home") + ClientUtils.pathSeparator + "Documents" + l_pathName.substring(10));
				} else if (l_pathName.startsWith("$MUSIC")) {
					l_answer.add(System.getProperty("user.home") + ClientUtils.pathSeparator + "Music" + l_pathName.substring(6));
				} else if (l_pathName.startsWith("$PICTURES")) {
					l_answer.add(System.getProperty("user.home") + ClientUtils.pathSeparator + "Pictures" + l_pathName.substring(9));
				} else if (l_pathName.startsWith("$VIDEO")) {
					l_answer.add(System.getProperty("user.home") + ClientUtils.pathSeparator + "Videos" + l_pathName.substring(6));
				}
			}
			return l_answer;
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, "Unable to fetch default folders from " + p_host + ". " + t.getMessage());
			return null;
		}
	}
	
	/**
	 * Directly return the profile names as a returned string. 
	 */
	public static String fetchProfileNames(final String aServerHost, final String aUid, 
			                        			   final String aPwd, final boolean p_excludeCurrentHostName) throws IOException  {
		
		String hostName = "";
		if (p_excludeCurrentHostName) {
			hostName = HostInfo.getHostName2();
		}
		// Without both a login and a password, no request is made and "" is returned.
		if (aUid != null && aPwd != null) {
			final Map<String, String> l_args = new HashMap<String, String>();
			l_args.put("e", aUid);	
			l_args.put("p", aPwd);	
			// An empty h value means no host is excluded from the profile list.
			l_args.put("h", hostName);
			l_args.put("operation", "plist");		
			Logger.log(Logger.DEBUG, "ClientUtilities", "Fetching profile names from " + aServerHost);
			final HttpProbe httpTester = new HttpProbe();
			final String l_response = httpTester.post(aServerHost + "/app", l_args);
			Logger.log(Logger.DEBUG, "ClientUtilities", "Returned list: " + l_response);
			return l_response;
		} else {
			return "";
		}
	}
	
	/**
	 * Fetch file information from the server as a single row instead from
	 * the list of rows. 
	 */
	public final FileStatus fetchFileInfo(final String aServerHost, final String aProfileName, final String aUid, 
			final String aPwd, final String aEncryptionPassword, final String aRelativePath, final boolean aIsDynamic) throws IOException {
		// An empty host yields a placeholder entry, not null. Null means the server returned no
		// row for the file.
		if (aServerHost == null || aServerHost.isEmpty()) return new FileStatus(true);
		
		final String data = fetchFileList(aServerHost, aProfileName, aUid, aPwd, 
										aEncryptionPassword, aRelativePath, false, false, aIsDynamic, false, 0);
		final LineNumberReader r = new LineNumberReader(new StringReader(data));
		final String l_line = r.readLine();
		if (l_line == null) return null;
		try {
			final FileStatus l_answer = new FileStatus(l_line);
			return l_answer;
		} catch (SyncException e) {
			Logger.log(Logger.ERROR, this, "Unable to parse server response when reading file info. " + l_line);
			return new FileStatus(true);
		}
	}
	
	/**
	 * Fetch one and only one row of information, including the MD5 signature,
	 * about specified file from the server.
	 */
	private SyncFileInfo fetchSyncFileInfo(final String aServerHost, final String aProfileName, final String aUid, 
			final String aPwd, final String aEncryptionPassword, final String aRelativePath, 
			final boolean aIsDynamic) throws IOException {
		// A file limit of -1 leaves maxFiles unset. fetchMD5=true asks the server to add the MD5
		// column that SyncFileInfo parses.
		final String data = fetchFileListRaw(aServerHost, aProfileName, aUid, aPwd, 
										aEncryptionPassword, aRelativePath, false, false, -1, true, aIsDynamic, false, 0);		
		final LineNumberReader r = new LineNumberReader(new StringReader(data));
		final String l_line = r.readLine();
		if (l_line == null) return null;
			
		try {
			return new SyncFileInfo(l_line);
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, "Unable to parse server response when reading file info. " + l_line);
			return null;
		}
		
	}
	
	/**
	 * Fetch a list of files as a block of text from the server. 
	 */
	public final String fetchFileList(final String aServerHost, final String aProfileName, final String aUid, 
			final String aPwd, final String aEncryptionPassword, final String aRelativePath, 
			final boolean aRecurse, final boolean aIncludeFolderNames, final boolean aIsDynamic, 
			final boolean aSkipDeletedFiles, int aJobNumber) throws IOException {
		
		String l_result = fetchFileListRaw(aServerHost, aProfileName, aUid, aPwd, aEncryptionPassword, 
				aRelativePath, aRecurse, aIncludeFolderNames, -1, false, aIsDynamic, aSkipDeletedFiles, aJobNumber);
		
		return l_result;
	}
	

	public static String fetchFileListRaw(final String aServerHost, final String aProfileName, final String aUid, 
			final String aPwd, final String aEncryptionPassword, final String aRelativePath, 
			final boolean aRecurse, final boolean aIncludeFolderNames, 
			final int aMaxFiles, final boolean fetchMD5, final boolean aIsDynamic, final boolean p_skipDeletedFiles, 
			int p_jobNumber) throws IOException {

		boolean aIncludeFolderNames2 = aIncludeFolderNames;
		// A positive file limit always forces folder names into the listing (includeDir=2),
		// whatever the caller passed in aIncludeFolderNames.
		if (aMaxFiles > 0) aIncludeFolderNames2 = true;

		String suffix = toAppUrl(aServerHost);
		final Map<String, String> l_args = new HashMap<String, String>();
		l_args.put("operation", "fetchfl");
		// The server expects the profile name and the relative path joined by a "$" into a single
		// fn value. For example, profile "Docs" and path "a/b.txt" give "Docs$a/b.txt".
		l_args.put("fn", aProfileName + "$" + aRelativePath);		
		l_args.put("uid", aUid);		
		l_args.put("pwd", aPwd);		
		l_args.put("dyna", String.valueOf(aIsDynamic));
		if (p_skipDeletedFiles) {
			l_args.put("skipDF", "1");
			l_args.put("jobNumber", String.valueOf(p_jobNumber));
		}
		if (fetchMD5) l_args.put("md5", "true");
		if (aMaxFiles > 0) l_args.put("maxFiles", String.valueOf(aMaxFiles));
		if (!aRecurse) l_args.put("norecurse", "true");
		
		if (aIncludeFolderNames2) {
			l_args.put("includeDir", "2");
		} else {
			l_args.put("includeDir", "1");
		}
		
		if (aEncryptionPassword != null && aEncryptionPassword.length() > 0) {
			String l_tempStr = new String(aEncryptionPassword);
			// Only a hash of the encryption password is sent, never the password. String.hashCode
			// is fixed by the Java spec, so the same password always gives the same value on every
			// client.
			l_args.put("enchash", String.valueOf(l_tempStr.hashCode()));
		}	
		final HttpProbe fileLister = new HttpProbe();
		// The timeout is 18000000 ms, which is 5 hours. It is this large because a recursive
		// listing of a big profile can take the server a long time to produce.
		final byte [] bytes = fileLister.postForBytes(suffix, l_args, 18000000);
		final String l_answer = new String(bytes, "UTF-8");
		Logger.log(Logger.DEBUG, "ClientUtilities", l_answer);
		// The result is trimmed. An empty listing therefore yields "", and callers reading the
		// first line get null from readLine.
		return l_answer.trim();
	}

	/**
	 * Check to see if the client has permissions to read/write to specified file
	 * on the local drive. This method returns null if the user has write permissions;
	 * otherwise, it returns a message describing the problem, such as - the user
	 * doesn't have permissions.
	 */
	public final String checkWritePermission(final File p_inFile) {
		// send data to loopback address
		SocketClient sclient = new SocketClient();
		final int l_servicePort = ClientConfig.getInstance().getLocalPort();
		
		// This plain form is used only if UTF-8 encoding fails. Normally the path is sent Base64
		// encoded, so that spaces and non-ASCII characters reach the service unchanged.
		String l_dataToSend = "fls " + p_inFile.getAbsolutePath();
		
		try {
			l_dataToSend = "b64-fls " + new String(Base64Codec.encode(p_inFile.getAbsolutePath().getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			Logger.log(Logger.ERROR, this, "Really strange - UTF-8 is not found on the machine. " + e1.getMessage()); 
		}
		
		try {
			String l_answer =  sclient.sendAndReceive(InetAddress.getLoopbackAddress(), l_servicePort, l_dataToSend);
			StringBuffer l_message = new StringBuffer();
			int l_error = parseWritePermissionReply(l_answer, p_inFile, l_message);
			// Only the code -1 is reported to the user. The codes -101 (service too old), -102
			// (unparsable reply) and 0 all let the caller continue.
			if (l_error == -1) {
				return l_message.toString();
			} else {
				return null;
			}
		} catch (java.net.UnknownHostException e) {
			Logger.log(Logger.WARN, this, 
					"Unable to get permissions status for: " + p_inFile.getAbsolutePath() + 
					". UnknownHostException - Error: " + e.getMessage());
			
			// Gracefully recover from such errors. We do not want to scare the user into some decision.
			// So, allow the code to continue and ignore the fact that service is not running.
			return null;
		
		} catch (IOException ei) {
			Logger.log(Logger.WARN, this, 
					"Unable to get permissions status for: " + p_inFile.getAbsolutePath() + 
					". Error: " + ei.getMessage());
			
			// Gracefully recover from such errors. We do not want to scare the user into some decision.
			// So, allow the code to continue and ignore the fact that service is not running.
			return null;
		}
	}
	
	/**
	 * Check to see if the service user has permissions to read files in the specified
	 * folder on the local drive. This method returns null if the user can read them,
	 * the path is not a folder or the check cannot be done; otherwise, it returns a
	 * message describing the problem.
	 */
	public final String checkReadPermission(final File p_folder) {
		// send data to loopback address
		SocketClient sclient = new SocketClient();
		final int l_servicePort = ClientConfig.getInstance().getLocalPort();
		
		// Non-folders are not checked at all.
		if (!p_folder.isDirectory()) return null;
		
		String l_dataToSend = "dls " + p_folder.getAbsolutePath();
		
		try {
			l_dataToSend = "b64-dls " + new String(Base64Codec.encode(p_folder.getAbsolutePath().getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			Logger.log(Logger.ERROR, this, "Really strange - UTF-8 is not found on the machine. " + e1.getMessage()); 
		}		
		try {
			String l_answer =  sclient.sendAndReceive(InetAddress.getLoopbackAddress(), l_servicePort, l_dataToSend);
			StringBuffer l_user = new StringBuffer();
			int l_error = parseReadPermissionReply(l_answer, l_user);
			// Codes from -1 through -98 mean the folder cannot be read. The codes -101 and -102
			// describe the service itself, so they are not reported as a permission problem.
			if (l_error < 0 && l_error > -99) {
				return "User " + 
						l_user.toString() + 
						" does not have permission to read files in " + 
						p_folder.getAbsolutePath();
			} else {
				return null;
			}
		} catch (java.net.UnknownHostException e) {
			Logger.log(Logger.WARN, this, 
					"Unable to get permissions status for: " + p_folder.getAbsolutePath() + 
					". UnknownHostException - Error: " + e.getMessage());
			
			// Gracefully recover from such errors. We do not want to scare the user into some decision.
			// So, allow the code to continue and ignore the fact that service is not running.
			return null;
		
		} catch (IOException ei) {
			Logger.log(Logger.WARN, this, 
					"Unable to get permissions status for: " + p_folder.getAbsolutePath() + 
					". Error: " + ei.getMessage());
			
			// Gracefully recover from such errors. We do not want to scare the user into some decision.
			// So, allow the code to continue and ignore the fact that service is not running.
			return null;
		}
	}	
	
	/**
	 * Fetch quota (total space used and total quota allocated) for a user 
	 * associated with specified account. In the event of an issue, this 
	 * method returns null. The errors in such cases are not terminal.
	 */
	public final QuotaInfo fetchQuota(String aServerHost, String aUid, String aPwd, String aProfile) {
		// make sure that all the indentification information is passed in
		if (aServerHost.trim().length() == 0) return null;
		if (aUid.trim().length() == 0) return null;
		if (aPwd.trim().length() == 0) return null;	
		
		QuotaInfo answer = new QuotaInfo();
		try {
			aServerHost = toAppUrl(aServerHost);		
			final Map<String, String> l_args = new HashMap<String, String>();
			l_args.put("operation", "version");		
			l_args.put("uid", aUid);		
			l_args.put("pwd", aPwd);
			if (aProfile != null) l_args.put("pr", aProfile);
			
			final HttpProbe httpTester = new HttpProbe();
			final String buf = httpTester.post(aServerHost, l_args);
			if (buf == null) return null;
			final TokenList tl = new TokenList(buf.trim(), "|", (byte) 0);
			// The reply is "|"-separated. Token 2 is the used bytes and token 3 the quota. A
			// shorter reply leaves both at their defaults.
			if (tl.count() >= 4) {
				long l_used = Long.parseLong(tl.getToken(2).trim());			
				long l_quota = Long.parseLong(tl.getToken(3).trim());
				answer.usedBytes = l_used;
				answer.quotaBytes = l_quota;
			}
			
			// Is there a note about quota?
			if (tl.count() >= 5) {
				// The server writes "|" inside the note as "```", so it does not split the token
				// list. Here it is turned back into "|".
				answer.note = ClientUtils.replaceDelimited(tl.getToken(4), 
						"```", "|", true) ;
				answer.note = answer.note.trim();
			}
			
			if (tl.count() >= 6) {
				// The profile size is not trimmed, unlike the other numbers. A space around it
				// causes a NumberFormatException, and the method returns null.
				Long profileBytes = Long.parseLong(tl.getToken(5));
				answer.profileBytes = profileBytes;
			}
		} catch (IOException e) {			
			Logger.log(Logger.WARN, this, "Unable to get Quota numbers from the server. " + e.getMessage());
			return null;
		} catch (NumberFormatException nfe) {
			return null;
		}
		return answer;
	}

	/**
	 * Fetch the ransomware protection file metadata from the server
	 */
	public static RwpHolder fetchRwpMetadata(String p_baseUrl) throws IOException {
		
		p_baseUrl = toAppUrl(p_baseUrl);
		
		final Map<String, String> args2 = new HashMap<String, String>();
		args2.put("operation", "rw");
		args2.put("st", "meta");

		final HttpProbe f = new HttpProbe();
		String xmlData;
		xmlData = f.post(p_baseUrl, args2, "UTF-8", 60000);
		
		RwpHolder answer = new RwpHolder();
		
		XmlReader xmlReader = new XmlReader(xmlData, true);
		// If the XML cannot be parsed, an empty holder is returned instead of an exception.
		if (xmlReader.isParsed()) {
			// -3 is the value used when size or timestamp cannot be parsed.
			answer.size = ClientUtils.parseSize(xmlReader.readElement("size"), -3);
			answer.lastModified = ClientUtils.parseTimestamp(xmlReader.readElement("lmd"), -3);
			answer.md5 = xmlReader.readElement("md5");
			answer.name = xmlReader.readElement("name");
		}
		return answer;
	}
	
	/**
	 * Fetch a list of folders shared by the user. If there is an issue
	 * it logs the error and returns the folders read so far, usually an empty list
	 */
	public final List<SharedProject> fetchSharedFolders(final String aUrl, final String aLogin, final String aPwd) {
		final List<SharedProject> answer = new ArrayList<>();
		final HttpProbe f = new HttpProbe();
		try {
			final String suffix = toAppUrl(aUrl);
			final Map<String, String> args = new HashMap<String, String>();
			args.put("operation", "fetchpl");
			args.put("uid", aLogin);		
			args.put("pwd", aPwd);
			String data = f.post(suffix, args, "UTF-8", 15000);
			if (data == null) return answer;
			data = data.trim();
			// "001" is the server's authentication failure reply for this operation. Lines that
			// SharedProject marks as invalid are skipped.
			if (data.equals("001")) {
				Logger.log(Logger.ERROR, this, "Unable to fetch shared folders. User authentication failed.");
				return answer;
			}
			final LineNumberReader reader = new LineNumberReader(new StringReader(data));
			String oneLine;
			SharedProject newProject;
			while ((oneLine = reader.readLine()) != null) {
				newProject = new SharedProject(oneLine);
				if (newProject.isValid()) answer.add(newProject);
			} 
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to fetch shared folders from the server. Error: " + e.getMessage());
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, "Unable to fetch shared folders due to a generic error. " + t.getClass().getName() + ": " + t.getMessage());
		}
		return answer;
		
	}
	
	/**
	 * Tells the server when the profile last ran and when it runs next (operation nri), so that
	 * the server can report a profile that misses its run. Returns the server's reply, "ok" when
	 * it was taken.
	 */
	public final String sendNextRunInfo(final String p_serverUrl, final String p_userEmail, final String p_profileName,
			final long p_lastRunTime, final long p_nextRunTime) throws IOException {
		final Map<String, String> l_args = new HashMap<String, String>();
		l_args.put("operation", "nri");
		l_args.put("hn", ClientConfig.getInstance().getHostName());
		l_args.put("u", p_userEmail);
		l_args.put("pn", p_profileName);
		l_args.put("lret", String.valueOf(p_lastRunTime));
		l_args.put("nr", String.valueOf(p_nextRunTime));
		l_args.put("cid", ClientConfig.getInstance().getClientId());
		return new String(new HttpProbe().postForBytes(toAppUrl(p_serverUrl), l_args, 60000), "UTF-8");
	}

	/**
	 * Fetch the build number of the application from the given host name.
	 * Returns 0 on errors and 1 if the answer is not a number.
	 */
	public final int fetchBuildNumber(final String p_serverUrl) {
	
		final String l_fullUrl;
		// This adds "app" or "/app" so that the separator is never doubled.
		if (p_serverUrl.endsWith("/")) {
			l_fullUrl= p_serverUrl + "app?operation=gbn";
		} else {
			l_fullUrl= p_serverUrl + "/app?operation=gbn";
		}
		
		HttpProbe l_httpTester = new HttpProbe();		
		try {
			String l_response = l_httpTester.get(l_fullUrl);
			if (l_response == null) {
				Logger.log(Logger.ERROR, this, "Unable to connect to server to fetch the build number.");
				return 0;
			} else {
				// A reply that is not a number gives 1, so callers can tell it apart from 0, which
				// means no connection.
				if (!ClientUtils.isNumeric(l_response.trim())) return 1;
				
				return Integer.parseInt(l_response.trim());
			}
		} catch (FileNotFoundException e) {
			Logger.log(Logger.ERROR, this, "The remote server returned HTTP error code 404 for " + e.getMessage());
			return 0;
		} catch (ConnectException e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
			return 0;								
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Fetch E-mail settings from the server - specifically what the 
	 * subject should be for success, any failures and partial 
	 * successes
	 */
	public final EmailSubjects fetchEmailSettings(final String p_serverHost) {
		final EmailSubjects l_ces = new EmailSubjects();
		final String l_url= toAppUrl(p_serverHost) + "?operation=gces";
		
		HttpProbe l_httpTester = new HttpProbe();		
		try {
			String l_xmlData = l_httpTester.get(l_url);
			if (l_xmlData == null) {
				Logger.log(Logger.WARN, this, "Unable to connect to server to fetch CES.");
				return l_ces;
			} else {
				final XmlReader l_xmlHelper = new XmlReader(l_xmlData, "UTF-8");
				if (l_xmlHelper.isParsed()) {				
					l_ces.setSuccess(l_xmlHelper.readElement("emailSubject4Success"));	
					l_ces.setSuccessWithErrors(l_xmlHelper.readElement("emailSubject4SuccessWithAtLeastOneError"));
					l_ces.setFailure(l_xmlHelper.readElement("emailSubject4Failure"));
				}
			}
		} catch (FileNotFoundException e) {
			Logger.log(Logger.ERROR, this, "The remote server returned HTTP error code 404 for " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
		}
		return l_ces;
	}
	
	/**
	 * Build the special operation URL - when you have a base URL.
	 * 
	 * @param p_baseUrl Base URL of the server
	 * @param aOpName A valid operational name. 
	 */
	public static String buildOperationUrl(final String p_baseUrl, final String aOpName) {
		String suffix;
		suffix = ClientUtils.extractBaseUrl(p_baseUrl); 
		// The base URL is used when it can be extracted. Otherwise the raw input is used, with a
		// single "/" before "app".
		if (suffix != null) {
			suffix = suffix + "/app?operation=" + aOpName;		
		} else {
			if (p_baseUrl.endsWith("/")) {
				suffix = p_baseUrl + "app?operation=" + aOpName;	
			} else {
				suffix = p_baseUrl + "/app?operation=" + aOpName;	
			}
		}
		return suffix;
	}
	
	
	/**
	 * Returns the last modified timestamp of the jar file on the server,
	 * 0 on errors and 1 if the answer is not a number.
	 */
	private long fetchRemoteLastModified(final String p_baseUrl) {
		String l_url = "";
		l_url = toAppUrl(p_baseUrl) + "?operation=dnci&type=jar&lmd=true"; 
		
		HttpProbe l_httpTester = new HttpProbe();		
		try {
			String l_response = l_httpTester.get(l_url);
			if (l_response == null) {
				Logger.log(Logger.ERROR, this, "Unable to connect to server to fetch the build number.");
				return 0;
			} else {
				if (!ClientUtils.isLong(l_response.trim())) return 1;
				return Long.parseLong(l_response.trim());
			}
		} catch (FileNotFoundException e) {
			return 0;
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Ask the local service for its version. Returns -1 if no service port is
	 * configured, 0 if the service cannot be reached and 1 if it answered.
	 */
	public static int checkServiceVersion() {
		SocketClient l_client = new SocketClient();
		
		// if port is not defined or port is unrealistic then bail out
		int l_port = ClientConfig.getInstance().getLocalPort();
		// A port of zero or less means no service is configured, so no connection is attempted.
		if (l_port <= 0) return -1;
		
		final String l_dataToSend = "showver";
		final InetAddress l_loopBackAddr = InetAddress.getLoopbackAddress();
		
		try {
			String l_answer = l_client.sendAndReceive(l_loopBackAddr, l_port, l_dataToSend);
			Logger.log(Logger.DEBUG, "ClientUtilities", "Service version: " + l_answer);
			// Any reply, whatever its content, counts as the service running.
			return 1;
		} catch (UnknownHostException e) {
			return 0;
		} catch (IOException e) {
			return 0;
		}
		
	}
	
	/**
	 * Ask the server whether the profile is read-only. Returns 1 if it is,
	 * 0 if it is not and -1 on errors.
	 */
	public final int fetchProfileStatus(final ClientProfile lp) {
		if (lp == null) return -1;
		final Map<String, String> l_args = new HashMap<String, String>();		
		l_args.put("uid", lp.getUserEmail());	
		l_args.put("pwd", lp.getWorkingPassword());				
		l_args.put("pn", lp.getProfileName());		
		l_args.put("st", "iro");
		final String l_fullUrl = toAppUrl(lp.getServerHost()) + "?operation=proi";
		try {
			final HttpProbe f = new HttpProbe();
			final String v = f.post(l_fullUrl, l_args);
			if (v == null) {
				Logger.log(Logger.ERROR, this, 
						"A null was returned when trying to fetch profile status from the server. Profile name: " + 
						lp.getProfileName());
				return -1;
			} else {
				// Only an exact "yes", after trimming, counts as read-only.
				if (v.trim().equals("yes")) return 1;
				return 0;
			}
		} catch (IOException e1) {
			Logger.log(Logger.ERROR, this, 
					"Unable to fetch profile status (readonly) from the server. " + e1.getMessage());
			return -1;
		}		
	}
	
	/**
	 * Loads an image file as an icon, from the file system or else from the class path
	 */
	public final ImageIcon loadImageIcon(final String p_file) {
		try {
			final File l_candidate = new File(p_file);
			if (l_candidate.exists()) {
				try {
					ImageIcon answer = new ImageIcon(l_candidate.getAbsolutePath());
					return answer;
				} catch (Throwable t) {}
			} 
			// This fallback is used when the file is missing or cannot be loaded from disk. A
			// missing resource ends in the outer catch and returns null.
			final ImageIcon answer = new ImageIcon(getClass().getClassLoader().getResource(p_file));
			return answer;
		} catch (Throwable e) {
			Logger.log(Logger.WARN, this, "Error loading " + p_file + " file. Error: " + e.getMessage());
			return null;
		}
	}
	
	public final byte [] loadImageBytes(final String p_file) {
		try {			
			final File l_candidate = new File(p_file);
			if (l_candidate.exists()) {
				try {
					byte [] answer = ClientUtils.readAllBytes(l_candidate);
					return answer;
				} catch (Throwable t) {}
			} 
			
			final InputStream is = getClass().getClassLoader().getResourceAsStream(p_file);
			// The resource stream is written to a temp file and read back. The temp file is
			// deleted whether or not the copy worked, and null is returned if the copy failed.
			final File l_temp = File.createTempFile("ttt", "ttt");
			byte [] answer = null;
			if (ClientUtils.writeStreamTo(l_temp, is)) answer = ClientUtils.readAllBytes(l_temp);
			l_temp.delete();
			return answer;
		} catch (Throwable e) {
			Logger.log(Logger.WARN, this, "Error loading " + p_file + " file. Error: " + e.getMessage());
			return null;
		}		
	}	
	
	
	private static int parseReadPermissionReply(String p_data, StringBuffer p_user) 
			throws IOException {
		LineNumberReader l_lnr = new LineNumberReader(new StringReader(p_data));
		String l_tokenizable = null, l_oneToken = null;
		
		// Service build information
		final String l_buildPrefix = "Build number: ";
		int l_minBuild= 827;
		int l_buildOnServer = 0;
		// Only the last non-blank line is used as the result. A "Build number: " line below 827
		// stops parsing at once with -101.
		while ((l_oneToken = l_lnr.readLine()) != null) {
			l_oneToken = l_oneToken.trim();
			if (l_oneToken.startsWith(l_buildPrefix)) {
				l_buildOnServer = Integer.parseInt(l_oneToken.substring(l_buildPrefix.length()));
				if (l_buildOnServer < l_minBuild) return -101;
			}
			if (l_oneToken.isEmpty()) continue;
			l_tokenizable = l_oneToken;
		}
		
		try {
			// If the reply had no non-blank lines, l_tokenizable is still null when it reaches
			// TokenList.
			TokenList l_tl = new TokenList(l_tokenizable, "|");
			p_user.append(l_tl.getToken(1));
			// The line has the form "code|user". Only a non-numeric code maps to -102.
			return Integer.parseInt(l_tl.getToken(0));
		} catch (NumberFormatException ex) {}
		return -102;
	}
	
	/**
	 * Parse the response from the service and returns the error code.
	 * -1 means the file is not writable, in which case the reason is
	 * appended to p_message. -101 means the service is too old and
	 * -102 that the answer could not be parsed.
	 * 
	 * @param p_data Reply of the service
	 * @param p_inFile File for which permission is being checked
	 * @param p_message Receives the reason when the file is not writable
	 */
	private int parseWritePermissionReply(String p_data, File p_inFile, StringBuffer p_message) 
			throws IOException {
		LineNumberReader l_lnr = new LineNumberReader(new StringReader(p_data));
		String l_tokenizable = null, l_oneToken = null;
		
		// Service build information
		final String l_buildPrefix = "Build number: ";
		int l_minBuild= 827;
		int l_buildOnServer = 0;
		while ((l_oneToken = l_lnr.readLine()) != null) {
			l_oneToken = l_oneToken.trim();
			if (l_oneToken.startsWith(l_buildPrefix)) {
				l_buildOnServer = Integer.parseInt(l_oneToken.substring(l_buildPrefix.length()));
				if (l_buildOnServer < l_minBuild) return -101;
			}
			if (l_oneToken.isEmpty()) continue;
			l_tokenizable = l_oneToken;
		}
		
		try {
			TokenList l_tl = new TokenList(l_tokenizable, "|");
			String l_user = l_tl.getToken(1);
			String l_message = l_tl.getToken(2);
			
			// The line has the form "code|user|message". The code is parsed after the other tokens
			// are read, so a short line fails before the code is checked.
			int l_error = Integer.parseInt(l_tl.getToken(0));
			// See if there is an error
			if (l_error == -1) {
				
				// Strip the path from the error message. User already knows which 
				// file he is talking about
				if (l_message.indexOf(p_inFile.getAbsolutePath()) >= 0) {
					// Every occurrence of the absolute path is removed from the message.
					l_message = ClientUtils.replaceAll(l_message, 
													   p_inFile.getAbsolutePath(), "");
				}
				
				p_message.append(l_message);				
				Logger.log(Logger.ERROR, this, "File " + p_inFile + 
						" is inaccessible by user: " + l_user + ". Error: " + l_message);
			}
			return l_error;
		} catch (NumberFormatException ex) {}
		return -102;
	}
	
	/**
	 * Resets ransomware protection. Either removes the bait files from the included
	 * folders or, when aRestoreCopies is set, recreates missing ones. When changes are
	 * persisted, the state is set back to 0 and the file info to blank.
	 * 
	 * Returns false only if the profile is missing or invalid.
	 */
	public final boolean resetRwp(final ClientProfile aProfile, final boolean aPersistChanges, final boolean aRestoreCopies) {
		if (aProfile == null || !aProfile.isValid()) return false;
		final RwpHolder holder = aProfile.getRansomwareHolder();
		// Only an ACTIVE holder is reset. In any other state the method returns true and changes
		// nothing.
		if (holder.state != RwpHolder.RwpState.ACTIVE) {
			Logger.log(Logger.INFO, this, "User wanted to reset RWP but holder is  not active");
			return true;
		}
		
		final List<BackupJob> includedObjects = aProfile.getIncludedObjects();
		File rwpFolder;
		int deleted = 0;
		for (final BackupJob f: includedObjects) {
			if (f.isSingleFile()) continue;
			
			final File l_dir = new File(f.getPath());
			if (!l_dir.isDirectory()) continue;
			
			rwpFolder = new File(l_dir, holder.name);	
			if (aRestoreCopies) {
				// In restore mode, copies that already exist are left alone. No copy is made
				// without a positive timestamp or without a bait file for this host.
				if (rwpFolder.exists()) continue;
				if (holder.lastModified <= 0) continue;
				final File baitFile = holder.getBaitFile(aProfile.getServerHost());
				if (baitFile == null) continue;
				final FileOperations fio = FileNameUtil.getFileOperations();
				fio.copyFolder(baitFile, rwpFolder);
				// The copy gets the recorded timestamp. Access is then opened to Everyone, so that
				// any process can reach it.
				rwpFolder.setLastModified(holder.lastModified);
				fio.grantUserAccess(rwpFolder, "Everyone");
				// In restore mode nothing is ever deleted, so the deletion step below is skipped.
				continue;
					
			} 
			if (!rwpFolder.exists()) {
				Logger.log(Logger.INFO, this, 
				 "Wanted to remove " + rwpFolder + ". The file was already missing");
			
			} else {	
				if (rwpFolder.delete()) {
				 Logger.log(Logger.INFO, this, 
						 "Successfully remove " + rwpFolder + " as part of RWP");
					deleted++;
				} else {
					Logger.log(Logger.WARN, this, 
							 "Unable to remove " + rwpFolder + ". Wanted to reset RWP");
				}
			}
		}
		
		// State and file info are cleared and saved even if some deletions failed.
		if (aPersistChanges) {
			aProfile.setRansomwareState(0);
			aProfile.setRansomwareFileMeta("");		
			aProfile.save(false);
			Logger.log(Logger.INFO, this, 
					"Successfully cleared RWP. Total deleted files: " + deleted);
		} else {
			Logger.log(Logger.INFO, this, 
					"Successfully cleared RWP. Total deleted files: " + deleted + ". Saving not required");		
		}
		return true;
	}
	

	/**
	 * Send the server path, job number and dynamic (shared) status of a top level
	 * folder to the server. Returns true if the server answers with 001.
	 */
	public final boolean sendDynamicStatus(String p_serverUrl, 
			                       final String p_login, 
			                       final String p_pwd, 
			                       final String p_profileName, 
			                       final String p_fullServerPath,
			                       final int p_jobNumber,
			                       final boolean p_dynamic,
			                       final boolean p_encrypted) {

		p_serverUrl = toAppUrl(p_serverUrl);
		final Map<String, String> l_args = new HashMap<String, String>();		
		l_args.put("operation", "cu");	
		l_args.put("uid", p_login);
		l_args.put("pn", p_profileName);			
		l_args.put("pwd", p_pwd);
		l_args.put("st", "nsp");
		l_args.put("spath", p_fullServerPath);
		l_args.put("encted", String.valueOf(p_encrypted));
		l_args.put("jn", String.valueOf(p_jobNumber));
		l_args.put("shrd", p_dynamic ? "1" : "0");
		String l_hostName = HostInfo.getHostName2();
		// The server always receives a host name value, even when no host name can be found.
		if (l_hostName == null || l_hostName.isEmpty()) {
			l_args.put("mhn", "no-hostname-found");
		} else {
			l_args.put("mhn", l_hostName);
		}
		
		final HttpProbe f = new HttpProbe();		
		String data;
		try {
			data = f.post(p_serverUrl, l_args, "UTF-8", 15000);
			// A null reply throws a NullPointerException here, which is not caught.
			return data.trim().equals("001");
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, 
					"Unable to send dynamic status for TLF. " + e.getClass().getName() + ": " + e.getMessage());
			return false;
		}
	}	
	
	/**
	 * Validation of login information - Make sure that
	 * user can be authenticated at the given server. 
	 * Returns null if authenticated, otherwise error
	 * message that can be directly shown to the user
	 */
	public static String validateCredentials(String p_serverHost, 
			final String p_userEmail, 
			final String p_password) {
		try {
			p_serverHost = toAppUrl(p_serverHost);		
			final Map<String, String> l_data = new HashMap<String, String>();
			l_data.put("operation", "version");
			l_data.put("uid", p_userEmail.trim());		
			l_data.put("pwd", p_password);					
			
			final HttpProbe f = new HttpProbe();
			final String buf = f.post(p_serverHost, l_data);
			
			if (buf == null) {
				return Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			} else {
				final TokenList l_tl = new TokenList(buf, "|");
				// The first token is a protocol version, not a build number. A non-number becomes
				// the unexpected-response message.
				int myBuild = Integer.parseInt(l_tl.getToken(0).trim());
				// The server must speak protocol version 6
				if (myBuild != 6) {
					return Messages.getInstance().getString("ERROR_VERSION_MISMATCH");
				} else {
					if (l_tl.count() >= 2) {
						// A second token of "0" means the credentials were rejected. If the token
						// is missing, the login is treated as authenticated.
						if (l_tl.getToken(1).trim().equals("0")) {
							return Messages.getInstance().getString("ERROR_AUTH_FAILED");
						}						
					}
					return null;
				}
			}
		} catch (final java.io.FileNotFoundException fnfe) {
			// A 404 is reported as a connection failure, with the HTTP code added to the message.
			return Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_TO_SERVER", p_serverHost) + " - HTTP Code: 404";
		} catch (final IOException e) {
			return Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_TO_SERVER", p_serverHost) + " - " + e.getMessage();
		} catch (final NumberFormatException nfe) {
			return Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER");
		}
	}
}
