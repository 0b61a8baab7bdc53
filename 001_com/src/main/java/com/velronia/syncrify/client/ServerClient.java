package com.velronia.syncrify.client;

import app.crypt.HostInfo;
import logging.Logger;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.commons.exception.VelroniaException;
import errors.SyncException;
import com.velronia.crypto.Base64Codec;
import com.velronia.crypto.FileUtils;
import com.velronia.archive.DigestUtils;
import util.Tokenizer;
import app.util.OsUtils;
import app.sysutil.SocketClient;
import app.crypt.TempFileManager;
import app.crypt.ClientUtils;
import app.build.ServerConfig;
import app.xml.XmlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Client side code that is used to interact with the server.
 */
public final class ServerClient {

	/**
	 * Parses one file record per line. A line that cannot be read is logged
	 * and reading resumes with the next line.
	 */
	public final List<FileStatus> parseFileInfoList(String dataFromServer) {
		List<FileStatus> result = new ArrayList<FileStatus>();
		LineNumberReader reader = new LineNumberReader(new StringReader(dataFromServer));
		while (true) {
			try {
				String oneLine;
				while ((oneLine = reader.readLine()) != null) {
					result.add(new FileStatus(oneLine));
				}
				return result;
			} catch (IOException e) {
				Logger.log(Logger.ERROR, this, e.getMessage() + " dataFromServer: " + dataFromServer);
			} catch (SyncException e) {
				Logger.log(Logger.ERROR, this, e.getMessage() + " - dataFromServer: " + dataFromServer);
			}
		}
	}

	/**
	 * Builds the data needed to check a single file of the given profile
	 * against the server.
	 */
	public static VersionClient buildFileCheckCandidate(ClientProfile profile, String topLevelFolder, File fileOnClient) {
		VersionClient candidate = new VersionClient();
		candidate.setPassword(profile.getWorkingPassword());
		candidate.setUid(profile.getUserEmail());
		candidate.setServerUrl(profile.getServerUrlForHost(-1));
		candidate.setProfileName(profile.getProfileName());
		BackupJob fileHolder = profile.findIncludedByLocalPath(topLevelFolder);
		if (fileHolder != null) {
			candidate.setServerPath(fileHolder.getServerPath());
			candidate.setTopLevelFolder(fileHolder.getPath());
			candidate.setValid(true);
			candidate.setRelativePath(ClientProfile.relativePathFor(candidate.getTopLevelFolder(), candidate.getServerPath(), fileOnClient));
		} else {
			candidate.setValid(false);
		}
		return candidate;
	}

	/**
	 * Asks the server to delete the files of an included folder (or file) of
	 * a profile.
	 */
	public final void requestFolderDeletion(BackupJob includedFileHolder, String serverUrl, String uid, String pwd, String profileName) {
		try {
			// a named folder is sent without a file name
			String fileName = includedFileHolder.getServerPath().trim().length() > 0 ? "" : includedFileHolder.getPath();
			if (fileName.length() > 0) {
				fileName = new File(fileName).getName();
			}
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("operation", "rtlf");
			parameters.put("uid", uid);
			parameters.put("pwd", pwd);
			parameters.put("profileName", profileName);
			parameters.put("folderName", includedFileHolder.getServerPath());
			parameters.put("fileName", fileName);

			String answer = new HttpPoster().post(serverUrl + "/app", parameters, "UTF-8");
			// A null reply or one starting with "000" is treated as success and nothing is logged.
			if (answer == null || answer.startsWith("000")) {
				return;
			}
			Logger.log(Logger.ERROR, this, "Unable to delete files from the server. Server response: " + answer);
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Error occurred while sending a request to the server to delete profile. " + e.getMessage());
		}
	}

	/**
	 * Fetches the build number of the server.
	 * 
	 * @return the build number, 1 if the server's reply is not a number, or 0
	 *         on failure
	 */
	public final int fetchBuildNumber(String remoteServer) {
		String fullServerUrl = "";
		if (remoteServer.endsWith("/")) {
			fullServerUrl=remoteServer + "app?operation=gbn";
		} else {
			fullServerUrl = remoteServer + "/app?operation=gbn";
		}
		
		HttpPoster reqBuilder = new HttpPoster();
		try {
			String answer = reqBuilder.fetch(fullServerUrl);
			if (answer==null) {
				Logger.log(Logger.ERROR, this, "Unable to connect to server to fetch the build number.");
				return 0;
			}
			// A non-numeric reply returns 1 so callers can tell it apart from 0, which means no
			// connection or an error.
			if ( ! ClientUtils.isNumeric(answer.trim())) {
				return 1;
			}
			return Integer.parseInt(answer.trim());
			
		} catch (java.io.FileNotFoundException e) {
			Logger.log(Logger.ERROR, this, "The remote server returned HTTP error code 404 for " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
		} 
		return 0;
	}
	
	
	/** 
	 * Fetches the last modification date of the client jar on the server.
	 * @param remoteServer
	 * @return the date, 1 if the server's reply is not a number, or 0 on failure
	 */ 
	private long fetchServerJarLmd(String remoteServer) {
		String fullServerUrl = normalizeServerUrl(remoteServer) ; 
		fullServerUrl += "?operation=dnci&type=jar&lmd=true";
		
		HttpPoster reqBuilder = new HttpPoster();
		try {
			String answer = reqBuilder.fetch(fullServerUrl);
			if (answer==null) {
				Logger.log(Logger.ERROR, this, "Unable to connect to server to fetch the build number.");
				return 0L;
			}
			// As with the build number, 1 marks a non-numeric reply and 0 a failure; both stay
			// below the 1000 threshold of needsRtfUpdate.
			if ( ! ClientUtils.isLong(answer.trim())) {
				return 1L;
			}
			
			return Long.parseLong(answer.trim());
		} catch (java.io.FileNotFoundException e) {
			
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
		} 
		return 0L;
	}
	
	
	/**
	 * 
	 * @param remoteServer
	 * @return Object of type EmailSubjects which has the configured email
	 *  subjects. Null is never returned.  
	 */
	public final EmailSubjects fetchCesConfig(String remoteServer) {
		EmailSubjects results = new EmailSubjects();
		
		String fullServerUrl = normalizeServerUrl(remoteServer);
		
		fullServerUrl += "?operation=gces";
		HttpPoster reqBuilder = new HttpPoster();
		try {
			String answer = reqBuilder.fetch(fullServerUrl);
			if (answer==null) {
				Logger.log(Logger.WARN, this, "Unable to connect to server to fetch CES.");
				return results;
			}
			
			XmlReader reader = new XmlReader(answer, "UTF-8");
			if (reader.isParsed()) {
				results.setSuccess(reader.readElement("emailSubject4Success"));
				results.setSuccessWithErrors(reader.readElement("emailSubject4SuccessWithAtLeastOneError"));
				results.setFailure(reader.readElement("emailSubject4Failure"));
			}
			return results;
			
		} catch (java.io.FileNotFoundException e) {
			Logger.log(Logger.ERROR, this, "The remote server returned HTTP error code 404 for " + e.getMessage());
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
		} 
		return results;
	}
	
	/**
	 * Builds the URL of a special operation on the app servlet of the server.
	 * @param remoteServer
	 * @param specialOpName
	 * @return
	 */
	public static String buildOperationUrl(String remoteServer, String specialOpName) {
		// when the base URL can be extracted, the page name is dropped and the app servlet is used
		String baseUrl =  ClientUtils.extractBaseUrl(remoteServer);

		if (baseUrl != null ) {
			return baseUrl + "/app?operation=" + specialOpName;
		} else {
			if (remoteServer.endsWith("/")) {
				return remoteServer + "app?operation=" + specialOpName;
			} else {
				return remoteServer + "/app?operation=" + specialOpName; 
			}
		}
	}
	
	/**
	 * This utility function gets a list of user profiles from the server. 
	 */
	public static String fetchProfileNames(String serverUrl, String email,
			String password, boolean ignoreLocalProfiles) throws IOException {
		
		// The client host name is sent only when local profiles are to be ignored; otherwise "h"
		// is empty.
		String host = ignoreLocalProfiles ? HostInfo.lookupHostName(false) : ""; 
		
		if (email!=null && password!=null) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("e", email);
			parameters.put("p", password);
			parameters.put("h", host);	// name of the client machine, or empty
			parameters.put("operation", "plist");
			
			Logger.log(Logger.DEBUG, "ClientUtilities", "Fetching profile names from " + serverUrl);
			
			String response = new HttpPoster().post(serverUrl + "/app", parameters );
			
			Logger.log(Logger.DEBUG, "ClientUtilities", "Returned list: " + response);
			
			return response;
		} else {
			// Missing credentials give an empty list without a request.
			return "";
		}
	}

	/**
	 * Fetches the names of the profiles of a user. 
	 * @param serverUrl
	 * @param uid
	 * @param pwd
	 * @param ignoreLocalProfiles
	 * @param error
	 *            receives the reason when null is returned
	 * @return
	 */
	
	public final List<String> fetchProfileList(String serverUrl, String uid, String pwd, boolean ignoreLocalProfiles, StringBuffer error) {
		
		String response;
		try {
			response = fetchProfileNames(serverUrl , uid, pwd, ignoreLocalProfiles);
		} catch (IOException e) {
			error.append("IO Exception: "  + e.getMessage());
			return null;
		}
		if (response==null) {
			return null;
		}
		
		// The server answers a single "-" when the credentials are rejected.
		if (response.trim().equals("-")) {
			error.append(Messages.getInstance().get("ERROR_AUTH_FAILED"));
			return null; 
		}

		LineNumberReader reader = new LineNumberReader(new StringReader(response));
		
		String oneLine;
		List<String> answer = new java.util.ArrayList<String>();
		try {
			while ((oneLine = reader.readLine()) != null) {
				// Blank lines are skipped so they are never taken as profile names.
				if (oneLine.trim().length() == 0) {
					continue;
				}
				answer.add(oneLine);
			}
		} catch (IOException e) {
		}
		
		return answer;
	}	
	
	/**
	 * Checks if the ransomware traps file on the server is newer than the one
	 * on the client.
	 *   
	 * @param remoteServer
	 * @return
	 */
	public final boolean needsRtfUpdate(String remoteServer) {
		long lmdOnServer = fetchServerJarLmd(remoteServer);
		if ( lmdOnServer < 1000) {	// 0 and 1 mean that no date could be fetched
			return false;
		}

		File clientRTFile = ClientEnvironment.getInstance().getClientJarFile();
		// A missing local file never needs an update; only an existing file older than the server
		// date does.
		if ( clientRTFile.exists()  && clientRTFile.lastModified() < lmdOnServer) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Server version has to match client version for this release. 
	 */
	private transient static final int EXPECTED_SERVER_VERSION = 6;
	
	public final String checkServerVersion(String remoteServer, String uid, String pwd) {
		try {
			remoteServer = normalizeServerUrl(remoteServer);

			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("operation", "version");
			parameters.put("uid", uid.trim());	// spaces not allowed
			parameters.put("pwd", pwd);
			
			String response  = new HttpPoster().post(remoteServer, parameters);
			if (response != null) {
				Tokenizer resp = new Tokenizer(response, "|");
				// The reply is "|"-separated with the version first; a non-numeric version is
				// caught below as an unexpected reply.
				int version =  Integer.parseInt(resp.get(0).trim()) ;
				if (version != EXPECTED_SERVER_VERSION) {
					return Messages.getInstance().get("ERROR_VERSION_MISMATCH");
				} else {	// server version is good
					// the reply also carries the authentication flag
					if (resp.size() >= 2) {
						// Any second field other than "0" counts as authenticated; a reply with
						// the version only skips the password check.
						boolean authSuccess = ! resp.get(1).trim().equals("0");
						if ( ! authSuccess) {	// invalid password
							return Messages.getInstance().get("ERROR_AUTH_FAILED");
						}
					}
				}
			} else {	// a valid response never came
				return Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER");
			}
			return null; 	
		} catch (FileNotFoundException e) {
			return Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_TO_SERVER", remoteServer) + " - " + "HTTP Code: 404";
		} catch (IOException e) {
			return Messages.getInstance().get("ERROR_UNABLE_TO_CONNECT_TO_SERVER", remoteServer) + " - " + e.getMessage();
		} catch (NumberFormatException e) {
			return Messages.getInstance().get("ERROR_UNEXPECTED_RESP_FROM_SERVER");
		}
	}
	
	/**
	 * This utility method compares a single file on the client with the file
	 * on the server. Size, last modification date and MD5 signature are
	 * compared.
	 * 
	 * @param remoteServer
	 * @param device
	 *            - top level folder
	 * @param pProfileName
	 * @param uid
	 * @param pwd
	 * @param pEncPass
	 * @param aLocalFileWithRelativePath
	 * @param localPathToFolder
	 *            - mounting point
	 * @param md5SigForLocalFile
	 *            - precomputed signature of the local file, if available
	 * @return true if the file on the server matches the local file
	 * @throws IOException
	 */
	public final boolean isUpToDate(String remoteServer, String device, String pProfileName, 
			String uid, String pwd, String pEncPass, File 
			aLocalFileWithRelativePath, String localPathToFolder, 
			String md5SigForLocalFile) throws IOException {
		
		// Ok, let's build the path to file on server
		String relativePathToLocalFile = ClientProfile.relativePathFor(device, localPathToFolder, aLocalFileWithRelativePath);
		
		// Ask the server to fetch it's info
		ServerClient sClient = new ServerClient();
		SyncFileInfo sfParser = sClient.fetchFileInfoRecord(remoteServer, pProfileName, uid, pwd, pEncPass, relativePathToLocalFile);
		if (sfParser == null) {
			// The file does not exist on the server
			return false;
		}	
		
		if (sfParser.getSize() == aLocalFileWithRelativePath.length()) {
			// Sizes must be equal and the local date minus the server date must be under 4000 ms
			// before the MD5 signatures are compared at all.
			if (aLocalFileWithRelativePath.lastModified() - sfParser.getLastModified() < Math.abs(4000)) {
				// Both size and date are similar. Let's check MD5 now
				String sFileSig = sfParser.getMd5();
				String localFileSig;
				try {
					// A precomputed signature saves reading the whole file again; a blank one
					// counts as absent.
					if ( md5SigForLocalFile != null && md5SigForLocalFile.trim().length() != 0) {
						localFileSig =  md5SigForLocalFile;
					} else {
						localFileSig = DigestUtils.computeMd5(aLocalFileWithRelativePath);
					}
				} catch (VelroniaException e) {
					Logger.log(Logger.ERROR, this, e.getMessage(), e);
					return false;
				}
				
				// The signature from the server is compared exactly, so a differing letter case
				// counts as a mismatch.
				return sFileSig.equals(localFileSig);
			}
		}
		return false;

	}

	/**
	 * Asks the server to send a ransomware prevention alert for the profile.
	 */
	public final void sendRwpAlert(ClientProfile oneProfile) {
		String url = normalizeServerUrl(oneProfile.getServerUrl());
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("uid", oneProfile.getUserEmail());
		parameters.put("pwd", oneProfile.getWorkingPassword());
		parameters.put("pn", oneProfile.getProfileName() );	// Profile name
		parameters.put("st", "rwp");
		parameters.put("operation", "cu");
		
		try {
			HttpPoster req = new HttpPoster();
			String response = req.post(url, parameters) ;
			
			// "001" means the alert was sent and "002" that it was throttled because of an alert
			// within the last hour; anything else is logged as a bad reply.
			if (response == null) {
				Logger.log(Logger.WARN, this, "Wanted to send an RWP alert but server did not respond.");
			} else if ( response.trim().equals("001")) {
				Logger.log(Logger.INFO, this, "RWP alert sent to the server");
			} else if (response.trim().equals("002")) {
				Logger.log(Logger.INFO, this, "RWP alert sent but a previous alert was sent less than an hour ago. Alert ignored.");
			} else {
				Logger.log(Logger.WARN, this, "Wanted to send an RWP alert but server did not respond correctly. \r\n" + response.trim());
				return;
			} 
		} catch (java.io.IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to send ransomware prevention email");
		} 
	}

	/**
	 * 
	 * @param profileName
	 * @param hostName
	 * @param uid
	 * @param pwd
	 * @return 1 if the profile exists on the server, 0 if not, -1 on error
	 */
	public final int profileExistsOnServer (String profileName, String hostName, String uid, String pwd) {
		int profileExistsOnServer = 0; 
	
		try {
			String response = fetchProfileNames(hostName, uid, pwd, false);
			
			LineNumberReader reader = new LineNumberReader(new StringReader(response ));			
			String oneName;
			while ( (oneName = reader.readLine()) != null) {
				// Names are compared ignoring case and surrounding spaces, and the first match
				// stops the scan.
				if (oneName.trim().equalsIgnoreCase(profileName)) {
					profileExistsOnServer = 1;
					break;
				}
			}			
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to connect to the server. " + e.getMessage());
			profileExistsOnServer = -1;	
		}
		return profileExistsOnServer;
	}

	/**
	 * Fetches the authentication configuration for the given credentials.
	 * 
	 * @return the configuration, or null if it could not be fetched or is not valid
	 */
	public final ServerConfig fetchAuthConfig(SyncriBoxCredentials credentials) {
		try {
			String serverUrl = normalizeServerUrl(credentials.getServerUrl());
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("operation", "authConf");
			parameters.put("uid", credentials.getUid().trim());
			parameters.put("pwd", credentials.getPwd());

			String answer = new HttpPoster().post(serverUrl, parameters, "UTF-8");
			if (answer == null) {
				return null;
			}
			ServerConfig conf = new ServerConfig(answer);
			if ( ! conf.isValid()) {
				return null;
			}
			return conf;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Error fetching config from server. " + e.getMessage());
			return null;
		}
	}

	
	public final QuotaInfo fetchQuota(String server, String uid, String pwd) {
		// Blank server, user or password returns null without contacting the server.
		if (server.trim().length() == 0 || uid.trim().length() == 0 || pwd.trim().length() == 0) {
			return null;
		}
		
		QuotaInfo results = new QuotaInfo();
		
		try {
			String remote = normalizeServerUrl(server);

			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("operation", "version");
			parameters.put("uid", uid);	
			parameters.put("pwd", pwd);
			
			String responseFromServer  = new HttpPoster().post(remote, parameters);			
			Tokenizer pp = new Tokenizer(responseFromServer, "|");
			
			// Fields 2 and 3 are disk used and quota; with fewer than four fields both keep the
			// defaults of QuotaInfo.
			if (pp.size() >= 4) {
				long diskUsed = Long.parseLong(pp.get(2).trim());
				long quota = Long.parseLong(pp.get(3).trim());	
				results.usedBytes = diskUsed;
				results.quotaBytes = quota;
			}
			if (pp.size() >= 5) {
				// A note cannot hold "|" because that splits the fields, so it arrives with "```"
				// in its place and is turned back here.
				results.note = FileUtils.replaceAll(pp.get(4), "```", "|", true).trim();
			}
			
		} catch (IOException e) {
			Logger.log(Logger.WARN, this, "Unable to get Quota numbers from the server. " + e.getMessage());
			return null;
			
		} catch (NumberFormatException e) {
			// A non-numeric usage or quota field gives null, the same as a network failure.
			return null;
		}

		return results;
	}

	/**
	 * Function to fetch a single file information from the server
	 * 
	 * @param remoteServer
	 * @param profileName
	 * @param uid
	 * @param pwd
	 * @param pEncPass
	 * @param fileNameWithRelativePath
	 * 
	 * @return the file information, an empty record when no server is given
	 *         or the reply cannot be parsed, or null when the server returned
	 *         nothing
	 *         
	 * @throws IOException if there were network / server errors
	 */
	public final FileStatus fetchFileInfo(String remoteServer, String profileName,
			String uid, String pwd, String pEncPass, 
			String fileNameWithRelativePath) throws IOException {
		
		// No server configured gives an empty record instead of a request.
		if (remoteServer == null || remoteServer.isEmpty()) {
			return new FileStatus(true);
		}
		
		// Make this call to fetch the file record
		String response = requestFileList(remoteServer, profileName, uid, pwd, pEncPass, fileNameWithRelativePath, false, false);
		
		LineNumberReader responseReader = new LineNumberReader(new StringReader(response));

		// Only the first line is used
		String oneDataRow;
		// An empty reply means the server returned no record and yields null, unlike the empty
		// record for a missing server or an unparsable line.
		if ((oneDataRow = responseReader.readLine()) == null) {
			return null;
		}
		
		try{
			return new FileStatus(oneDataRow);
		} catch (SyncException e) {
			Logger.log(Logger.ERROR, this, "Unable to parse server response when reading file info. " + oneDataRow) ;
			return new FileStatus(true) ;
		} 
	}

	/**
	 * Fetches a single file record, including its MD5 signature, from the server.
	 * 
	 * @return the record, or null if the server returned nothing or the reply
	 *         cannot be parsed
	 */
	private SyncFileInfo fetchFileInfoRecord(String remoteServer, String profileName,
			String uid, String pwd, String pEncPass,
			String fileNameWithRelativePath) throws IOException {

		String response = requestFileListRaw(remoteServer, profileName, uid, pwd, pEncPass, fileNameWithRelativePath, false, false, -1, true);

		LineNumberReader responseReader = new LineNumberReader(new StringReader(response));

		String oneDataRow;
		if ((oneDataRow = responseReader.readLine()) == null) {
			return null;
		}

		try {
			return new SyncFileInfo(oneDataRow);
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, "Unable to parse server response when reading file info. " + oneDataRow);
			return null;
		}
	}

	/**
	 * This is a utility function that can be used to fetch the list of the
	 * files on the server. The FileStatus class can be used to read the
	 * output. MD5 signatures are not requested.
	 * 
	 * @throws IOException
	 *             - if there were network issues.
	 */
	public final String requestFileList(
			String remoteServer, 
			String profileName,
			String email,
			String password,
			String pEncPass,

			String relativeFolderLocation, 
			boolean pRecurse,
			boolean showFolderNames) throws IOException {

		return requestFileListRaw(remoteServer, profileName, email, password, pEncPass, 
				relativeFolderLocation,
				pRecurse, showFolderNames, -1, false);
	}

	/**
	 * Requests the list of files from the server.
	 * 
	 * @param remoteServer
	 * 		url of the server to consult
	 * @param profileName
	 * 		name of the user profile
	 * @param email
	 * 		user name
	 * @param password
	 * @param pEncPass
	 * @param relativePathOnServerOSeparatorPerOS
	 * @param pRecurse
	 * @param showFolderNames
	 * @param maxFilesToReturn
	 * 		-1 for no limit. A positive value also forces folder names to be included.
	 * @param fetchMD5
	 * 		set this to true if the server should also compute the MD5 signature of the files
	 * 		returned.
	 * 
	 * @return
	 * @throws IOException
	 */
	public final String requestFileListRaw(
			String remoteServer, 
			String profileName,
			String email,
			String password,
			String pEncPass,

			String relativePathOnServerOSeparatorPerOS, 
			boolean pRecurse,
			boolean showFolderNames,
		
			int maxFilesToReturn,
			boolean fetchMD5
			) throws IOException {
		
		// A positive limit forces folder names on, even if the caller asked for files only; -1 or
		// 0 sends no "maxFiles" at all.
		if (maxFilesToReturn > 0) {
			showFolderNames = true;
		}

		remoteServer = normalizeServerUrl(remoteServer);
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("operation", "fetchfl");
		// The server receives profile and path as one value joined by "$", e.g. profile "Docs" and
		// path "a/b" give "Docs$a/b".
		parameters.put("fn", profileName + "$" + relativePathOnServerOSeparatorPerOS);
		parameters.put("uid", email);
		parameters.put("pwd", password);		

		if (fetchMD5) {
			parameters.put("md5", "true");
		}
		if (maxFilesToReturn > 0) {
			parameters.put("maxFiles", String.valueOf(maxFilesToReturn));
		}

		if ( ! pRecurse ) {
			parameters.put("norecurse", "true");
		}
		// set the includeDir to 2: implies show files and directories both
		if (showFolderNames) {
			parameters.put("includeDir", "2");
		} else {
			parameters.put("includeDir", "1");	// 1 implies show files only
		}

		if (pEncPass != null && pEncPass.length() > 0) {
			String clonePass = new String(pEncPass);
			// Only the hash code of the encryption password is sent, never the password itself; an
			// empty or null password sends no "enchash".
			parameters.put("enchash", clonePass.hashCode() + "");
		}
		

		// 5 hour timeout
		HttpPoster reqBuilder = new HttpPoster();
		// 300 * 60 * 1000 = 18,000,000 ms, i.e. 5 hours, since a recursive listing of a large
		// profile can take long on the server.
		byte[] fileListBytes =  reqBuilder.postForBytes(remoteServer, parameters, 300*60*1000);
		
		String fileListing = new String(fileListBytes, "UTF-8") ;
			
		Logger.log(Logger.DEBUG, "ClientUtilities", fileListing);
		
		// The listing is trimmed, so an empty reply becomes "" and callers reading the first line
		// get null.
		return fileListing.trim();
	}
	
	/**
	 * Fetches the read-only status of the profile from the server. 
	 * 
	 * @param temp
	 * @return
	 * 		1 if the profile is read-only, 0 if not, -1 on error
	 */
	public final int fetchProfileStatus(ClientProfile temp) {
		
		if (temp == null) {
			return -1;
		}
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("uid", temp.getUserEmail());	
		parameters.put("pwd", temp.getWorkingPassword());
		parameters.put("pn", temp.getProfileName() );	// Profile name
		parameters.put("st", "iro");

		String serverUrl = normalizeServerUrl(temp.getServerUrl());
		serverUrl += "?operation=proi";
		try {
			HttpPoster req = new HttpPoster();
			
			String response =  req.post( serverUrl, parameters);
			if (response == null) {	// a null was returned
				Logger.log(Logger.ERROR, this, "A null was returned when trying to fetch profile status from the server. Profile name: " + temp.getProfileName());
				return -1; 
			} else {
				// Only the exact reply "yes", after trimming, marks the profile as read-only; any
				// other text counts as writable.
				if ( ! response.trim().equals("yes") ) {
					return 0;
				} else {
					return 1;
				}
			}
		} catch (java.io.IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to fetch profile status (readonly) from the server. " + e.getMessage());
			return -1;
		}
	}
	
	/**
	 * Downloads the read-write file from the server into a temporary file.
	 * @return the downloaded file, or null if it was not found
	 * @throws IOException 
	 */
	public final File downloadRwFile(String pUrl) throws IOException {
		
		pUrl = normalizeServerUrl(pUrl) + "?operation=rw" ;
		
		HttpPoster req = new HttpPoster();
		File destination = TempFileManager.getInstance().createTempFile();

		boolean found = req.download(destination, pUrl);
		if (found) {
			return destination;
		} else {
			return null;
		}
	}

	/**
	 * Fetches the metadata of the read-write file
	 */
	public final RwpHolder fetchRwpHolder(String pUrl) throws IOException {

		pUrl = normalizeServerUrl(pUrl);
		
		Map<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("operation", "rw");
		parameters.put("st", "meta");

		HttpPoster req = new HttpPoster();
		
		String xmlString = req.post(pUrl, parameters, "UTF-8", 60000);
		RwpHolder resp = new RwpHolder();
		XmlReader xmlDoc = new XmlReader(xmlString, true);
		// An invalid document returns the metadata object with its defaults rather than null.
		if (xmlDoc.isParsed()) {
			// -3 is passed as the fallback value for a size or date that cannot be read from the
			// reply.
			resp.size = ClientUtils.toLong(xmlDoc.readElement("size"), -3);
			resp.lastModified = ClientUtils.parseTimestamp(xmlDoc.readElement("lmd"), -3);
			resp.md5 = xmlDoc.readElement("md5");
			resp.name = xmlDoc.readElement("name");
		} 
		return resp ;

	}
	
	public final String fetchSyncBoxChanges(String pUrl, String userName, String password,
									long lastId) throws IOException {
		
		pUrl = normalizeServerUrl(pUrl);

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("operation", "sboxSync");
		parameters.put("cid", ClientConfig.getInstance().getClientId());
		parameters.put("uid", userName);
		parameters.put("pwd", password);
		parameters.put("lastid", String.valueOf(lastId));
		parameters.put("st", "fetch");

		// 1 minute timeout
		HttpPoster req = new HttpPoster();
		return req.post(pUrl, parameters, "UTF-8", 60000);
	}
	
	/**
	 * Fetch path to folders based on the operating system from the server.
	 * 
	 * @param pBaseURL
	 * @return
	 */
	public final List<String> fetchDefaultFolders(String pBaseURL) {
		try {
			String fixedServerUrl = normalizeServerUrl(pBaseURL);
			fixedServerUrl += "?operation=dfoc";
			
			String xmlData = new HttpPoster().fetch(fixedServerUrl);
			
			XmlReader doc = new XmlReader(xmlData);
			
			String paths;
			if (OsUtils.isWindows()) {
				paths = doc.readElement("windows");
			} else if (OsUtils.isMac()) {
					paths = doc.readElement("mac");
			} else {
				paths = doc.readElement("linux");
			}
			
			String[] lines = ClientUtils.splitLines(paths);
			
			// paths that do not start with a known placeholder are skipped
			List<String> finalAnswer = new ArrayList<String>();
			for (String onePath : lines) {
				if (onePath.startsWith("$USERHOME")) {
					// The number cut off is the placeholder's length, e.g. "$USERHOME/Downloads"
					// loses 9 characters and becomes the home folder plus "/Downloads"; the other
					// placeholders use 8, 10, 6, 9 and 6 in the same way.
					finalAnswer.add(System.getProperty("user.home") + onePath.substring(9));
				} else if (onePath.startsWith("$DESKTOP")) {
					finalAnswer.add(System.getProperty("user.home") + FileUtils.fileSeparator + "Desktop" + onePath.substring(8));
				} else if (onePath.startsWith("$DOCUMENTS")) {
					finalAnswer.add(System.getProperty("user.home") + FileUtils.fileSeparator + "Documents" + onePath.substring(10));
				} else if (onePath.startsWith("$MUSIC")) {
					finalAnswer.add(System.getProperty("user.home") + FileUtils.fileSeparator + "Music" + onePath.substring(6));
				} else if (onePath.startsWith("$PICTURES")) {
					finalAnswer.add(System.getProperty("user.home") + FileUtils.fileSeparator + "Pictures" + onePath.substring(9));
				} else if (onePath.startsWith("$VIDEO")) {
					finalAnswer.add(System.getProperty("user.home") + FileUtils.fileSeparator + "Videos" + onePath.substring(6));
				}
			}
			
			return finalAnswer;
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, "Unable to fetch default folders from " + pBaseURL + ". " + e.getMessage());
		}
		return null;
	
	}

	// ------------------------------------------------------------------------------------------------
	// Methods for performing operations on the client machine
	// ------------------------------------------------------------------------------------------------
	/**
	 * Returns if the file on the client machine is accessible by the user
	 * running the client service.
	 * 
	 * @param file
	 * @return null if the user can access the file else returns the reason for the 
	 * 		user denying access. 
	 */
	public final String checkFileAccess(File file ) {
		new SocketClient();
		/**
		 * Fetch the port the client listens on, read out of the config file.
		 */
		int port = ClientConfig.getInstance().getLocalPort();
		
		String command = "fls " + file.getAbsolutePath() ;	
		try {
			// The path is sent Base64-encoded so spaces and non-ASCII characters survive the text
			// command; the plain "fls" form is kept only if UTF-8 encoding fails.
			command = "b64-fls " + new String ( Base64Codec.encode(file.getAbsolutePath().getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			Logger.log(Logger.ERROR, this, "Really strange - UTF-8 is not found on the machine. " + e1.getMessage());
		}
		try {
			String resultFromClient = SocketClient.sendAndReceive(InetAddress.getLoopbackAddress(), port, command);
			StringBuffer reasonHolder = new StringBuffer();
			int code = parseAccessReply(resultFromClient, file, reasonHolder);
			// Only code -1 denies access; the parse codes -101 and -102 are treated as accessible
			// so that a reply that cannot be used never blocks the user.
			if (code != -1) {
				return null;
			} else {
				return reasonHolder.toString(); 
			}
		} catch (UnknownHostException e) {
			Logger.log(Logger.WARN, this, "Unable to get permissions status for: " + file.getAbsolutePath() + ". UnknownHostException - Error: " + e.getMessage());
			return null;
		} catch (IOException e) {
			Logger.log(Logger.WARN, this, "Unable to get permissions status for: " + file.getAbsolutePath() + ". Error: " + e.getMessage());
			return null;
		}
	}

	private static int parseUserAndCode(String resultFromClient,
			StringBuffer userNameHolder) throws IOException {
		
		LineNumberReader reader = new LineNumberReader(new StringReader(resultFromClient));
		String answer = null;
		String oneLine;
		String token = "Build number: ";
		while((oneLine = reader.readLine()) != null) {
			oneLine = oneLine.trim();
			
			if (oneLine.startsWith(token)) {
				int buildNumOnClient = Integer.parseInt(oneLine.substring(token.length()));
				// A client service with a build below 827 cannot answer in this format, so -101 is
				// returned before its reply is parsed.
				if (buildNumOnClient < 827) {
					return -101;
				}
			}
			
			// The last non-blank line of the reply is the one holding "code|user".
			if ( ! oneLine.isEmpty() ) {
				answer = oneLine;
			}
		}
		
		try {
			Tokenizer pp = new Tokenizer(answer, "|");
			userNameHolder.append(pp.get(1));
			return Integer.parseInt(pp.get(0));
		} catch (NumberFormatException e) {
			// -102 marks a code field that is not a number.
			return -102; 
		}
	}
	
	private int parseAccessReply(String resultFromClient, File fileOnClient,
			StringBuffer messageHolder) throws IOException {
		
		LineNumberReader reader = new LineNumberReader(new StringReader(resultFromClient));
		String token = "Build number: ";

		String answer = null;
		String oneLine;
		while((oneLine = reader.readLine()) != null) {
			oneLine = oneLine.trim();
			
			if (oneLine.startsWith(token)) {
				int buildNumOnClient = Integer.parseInt(oneLine.substring(token.length()));
				if (buildNumOnClient < 827) {
					return -101;
				}
			}
			
			if ( ! oneLine.isEmpty() ) {
				answer = oneLine;
			}
		}

		try {
			Tokenizer pp = new Tokenizer(answer, "|");
			String userName = pp.get(1);
			String errorMessage = pp.get(2);
			
			int code = Integer.parseInt(pp.get(0));
			if (code == -1) {
				// The path is removed from the message because the caller already knows which file
				// it asked about.
				if (errorMessage.indexOf(fileOnClient.getAbsolutePath() ) >= 0) {
					errorMessage = FileUtils.replaceAll(errorMessage, fileOnClient.getAbsolutePath(), "", true);
				}
				messageHolder.append(errorMessage);
				Logger.log(Logger.ERROR, this, "File " + fileOnClient + " is inaccessible by user: " + userName + ". Error: " + errorMessage);
			}
			return code;
		} catch (NumberFormatException e) {
			return -102; 
		}
	}

	public final String checkDirReadAccess(File dir) {
		new SocketClient();
		/**
		 * Fetch the port the client listens on, read out of the config file.
		 */
		int port = ClientConfig.getInstance().getLocalPort();

		// Anything that is not a directory, including a missing path, is reported as readable.
		if ( ! dir.isDirectory()) {
			return null;	// not a directory
		}
		
		String command = "dls " + dir.getAbsolutePath() ;
		
		try {
			command 	= "b64-dls " + new String ( Base64Codec.encode(dir.getAbsolutePath().getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			Logger.log(Logger.ERROR, this, "Really strange - UTF-8 is not found on the machine. " + e1.getMessage());
		}
		
		try {
			String resultFromClient = SocketClient.sendAndReceive(InetAddress.getLoopbackAddress(), port, command);			
			StringBuffer userNameHolder = new StringBuffer();
			int code = parseUserAndCode(resultFromClient, userNameHolder);
			
			// Codes -101 and -102 fall in the range of -99 and below and are ignored like any
			// other unusable reply.
			if (code >= 0) {
				return null;	// nothing wrong apparently
			} else if (code <= -99) {
				return null;	// the reply could not be used, so let's not bug the person
			} else {	// some error occurred on client
				return "User " + userNameHolder.toString() + " does not have permission to read files in " + dir.getAbsolutePath() ;
			}
			
		} catch (UnknownHostException e) {
			Logger.log(Logger.WARN, this, "Unable to get permissions status for: " + dir.getAbsolutePath() + ". UnknownHostException - Error: " + e.getMessage());
			return null;
		} catch (IOException e) {
			Logger.log(Logger.WARN, this, "Unable to get permissions status for: " + dir.getAbsolutePath() + ". Error: " + e.getMessage());
			return null;
		}
	}

	public final boolean clearRwp(ClientProfile pProfile, boolean save) {
		
		if (pProfile == null || pProfile.getRansomwareState() != 1) {
			return false;
		}
		
		RwpHolder holder = pProfile.getRansomwareHolder(); 
		// A holder that is not active counts as already cleared and returns true without deleting
		// anything.
		if ( holder.state != RwpHolder.RwpState.ACTIVE) {
			Logger.log(Logger.INFO, this, "User wanted to reset RWP but holder is " + " not active");
			return true;
		}
		
		int count = 0;
		for (BackupJob node: pProfile.getIncludedObjects()) {
			if (node.isSingleFile()) {
				continue;
			}
			File folderOnClient = new File(node.getPath());
			if ( ! folderOnClient.isDirectory()) {
				continue;
			}
			
			// The trap file is looked for only directly inside each included folder that exists,
			// not in its subfolders.
			File aFile = new File(folderOnClient, holder.name );
			if ( aFile.exists()) {
				boolean deleted = aFile.delete();
				if (deleted) {
					Logger.log(Logger.INFO, this, "Successfully remove " + aFile + " as part of RWP");
					count++;
				} else {
					Logger.log(Logger.WARN, this, "Unable to remove " + aFile + ". Wanted to reset RWP");
				}
			} else {
				Logger.log(Logger.INFO, this, "Wanted to remove " + aFile + ". The file was already missing");
			}
		}
		
		// Without saving, the trap files are still deleted but the profile keeps its count, file
		// name and active flag.
		if (save) {
			pProfile.setRansomwareState(0);
			pProfile.setRansomwareFileMeta("");
			pProfile.save(false);
			Logger.log(Logger.INFO, this, "Successfully cleared RWP. Total deleted files: " + count);
		} else {
			Logger.log(Logger.INFO, this, "Successfully cleared RWP. Total deleted files: " + count + ". Saving not required");
		}
		return true;
	}
	

	/**
	 * Method to send the Next Run Info to the remote server
	 */
	public final boolean sendNextRunInfo(String pRemote, String pEmailAddress, String pProfileName, long pLastRunTime, long pNextRunTime) throws IOException {
		
		pRemote = normalizeServerUrl(pRemote);
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("operation", "nri");
		parameters.put("hn", ClientConfig.getInstance().getHostName());
		
		parameters.put("u", pEmailAddress);	// Email
		parameters.put("pn", pProfileName);
		parameters.put("lret", String.valueOf(pLastRunTime) );
		parameters.put("nr", String.valueOf(pNextRunTime) );
		parameters.put("cid", ClientConfig.getInstance().getClientId());
		
		HttpPoster reqBuilder = new HttpPoster();
		byte[] fileListBytes =  reqBuilder.postForBytes(pRemote, parameters, 60000);
		
		// Log the return content.
		String fileListing = new String(fileListBytes, "UTF-8") ;
			
		Logger.log(Logger.DEBUG, "ClientUtilities", "Result for NRI: " + fileListing) ;
		
		// Only the reply "ok", in any letter case, counts as accepted.
		if ( fileListing.trim().equalsIgnoreCase("ok")) {
			return true;
		} else {
			Logger.log(Logger.DEBUG, "ClientUtilities", "Unable to send NextRunInfo request to server. " + fileListing.trim() );
			return false;
		}
	}

	/**
	 * Reduces a server URL to protocol, host and port (if not the default one)
	 * followed by "/app".
	 */
	private String normalizeServerUrl(String pSource) {
		try {
			URL aUrl = new URL(pSource);
			String hostName = aUrl.getHost();
			String protocol = aUrl.getProtocol();
			
			int port = aUrl.getPort();
			int defPort = aUrl.getDefaultPort();
			if (port == -1 || 
					( defPort != -1 && defPort == port ) ) {
				return protocol + "://" + hostName + "/app";
			} else {
				return protocol + "://" + hostName + ":" + port + "/app";
			}
		} catch (MalformedURLException e) {
			Logger.log(Logger.WARN, this, "Unable to parse URL: " + pSource + ". " +
					e.getMessage());
			// An unparsable URL is kept as it is and only gets "/app" appended, without a doubled
			// slash and without repeating an existing "/app" ending.
			if (pSource.endsWith("/app")) {
				return pSource;
			} else {
				if (pSource.endsWith("/")) {
					return pSource + "app";
				} else {
					return pSource + "/app";
				}
			}
		}
	}


	public final ImageIcon loadImageIcon(String pFileName) {
		try {
			File customLogoName = new File(pFileName);
			// A file on disk takes precedence over a resource of the same name on the class path.
			if (customLogoName.exists()) {
				try {
					return new ImageIcon(customLogoName.getAbsolutePath());
				} catch (Throwable e) {
					// no sweat if the icon was supplied but it's an invalid image
				}
			}
			/** 
			 * getClassLoader loads up from the jar that the class is being used in. 
			 */
			final URL url = this.getClass().getClassLoader().getResource(pFileName);
			
			return new ImageIcon(url);
			
		} catch (Throwable e) {
			Logger.log(Logger.WARN, this, "Error loading " + pFileName + " file. Error: " + e.getMessage());
			return null;
		}	
	}
	
	public final byte[] loadImageBytes(String pFileName) {
		try {
			File customLogoName = new File(pFileName);
			if (customLogoName.exists()) {
				try {
					return ClientUtils.readAllBytes(customLogoName );
				} catch (Throwable e) {
					// no sweat if the file was supplied but cannot be read
				}
			}
			/** 
			 * getClassLoader loads up from the jar that the class is being used in. 
			 */
			InputStream is = this.getClass().getClassLoader().getResourceAsStream(pFileName);
			
			byte[] answer = null;
			// The resource is copied to a temporary file so it can be read back with the same file
			// reader as a file on disk.
			File dirLoaded = File.createTempFile("ttt", "ttt");
			if ( ClientUtils.writeStreamTo(dirLoaded, is)) {
				answer = ClientUtils.readAllBytes(dirLoaded);
			}
			// The temporary file is removed whether or not the copy succeeded; answer stays null
			// if saving the stream failed.
			dirLoaded.delete();
			return answer;
		} catch (Throwable e) {
			Logger.log(Logger.WARN, this, "Error loading " + pFileName + " file. Error: " + e.getMessage());
			return null;
		}	
	}
}
