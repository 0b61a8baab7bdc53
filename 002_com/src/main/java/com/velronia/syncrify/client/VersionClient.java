package com.velronia.syncrify.client;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velronia.logging.Logger2;
import config.FileVersion;
import errors.ParseException;

/**
 * Talks to the server's "over" operation about the stored versions of one file. The file is
 * identified by profile name and relative path.
 */
public final class VersionClient {

	private String profileName;
	private String uid;
	private String password;
	private String serverUrl;
	private String relativePath;
	private String topLevelFolder;
	private String serverPath;
	
	private boolean valid;
	
	public VersionClient() {
	}
	
	
	/**
	 * Asks the server to run the cleanup operation for this file
	 * @param selectedVersionNumber
	 * @return true on success
	 * @throws IOException
	 */
	public final boolean cleanup(int selectedVersionNumber) throws IOException {		
		return runOperation("cleanup", selectedVersionNumber);						
	}
	
            /**
             * To access a version we provide a long which specifies a date. This method will iterate over the list and give us the most close version 
             * @param reverseDate
             * @param availableVersions
             * @return FileVersion with creation date that is lower than (or equal to) passed on date
             */
            public static FileVersion findClosestVersion(long reverseDate, List<FileVersion> availableVersions, int targetPlatformOffset){
                FileVersion closestVersion=null;
                for (int i=0;i < availableVersions.size();i++){
                    // Picks the newest version dated at or before reverseDate, whatever order the
                    // list is in. If several share that date, the first one wins. Example: dates
                    // 100, 300 and 200 with a target of 250 give 200. Returns null if none
                    // qualify.
                    if ((closestVersion == null) && (availableVersions.get(i).getDate(targetPlatformOffset) <= reverseDate)){
                        closestVersion=availableVersions.get(i);
                    }else if ((closestVersion != null) && (availableVersions.get(i).getDate(targetPlatformOffset) <= reverseDate) && (availableVersions.get(i).getDate(targetPlatformOffset) > closestVersion.getDate(targetPlatformOffset))){
                        closestVersion=availableVersions.get(i);
                    }
                }
                
                return closestVersion;
            }
	
	
	/**
	 * Gets a list of versions for this specific file maintained by the server
	 * @param includeCurrentVersion true if you want to include the current version
	 * @return list of {@link FileVersion} if at least one was found. If no version was found, then this object will have zero elements.
	 *         Returns null if this client is not valid or the server returned nothing.
	 * @throws IOException
	 */
	public final List<FileVersion> listVersions(boolean includeCurrentVersion) throws IOException{
		// An invalid client never contacts the server.
		if (!valid) return null;
		
		Map<String,String> map = new HashMap<String,String>();
		map.put("fn", buildFileKey());
		map.put("uid", uid);
		map.put("pwd", password);
		
		ServerClient svrClient = new ServerClient();
		String svrURL = ServerClient.buildOperationUrl(serverUrl, "over");
		String remoteData = new HttpPoster().post(svrURL, map);			
		
		if (remoteData == null ){
			Logger2.log(Logger2.ERROR, this, "A null was returned when trying to fetch versions");
			return null;
		}else{
			remoteData = remoteData.trim();
			List<FileVersion> tempList = new ArrayList<FileVersion>();			
			// This sentinel means the file exists on the server but has no versions, so an empty
			// list is returned instead of null.
			if (remoteData.equals("NO_VERSION_AVAILABLE"))
				return tempList;
			
			LineNumberReader lnr = new LineNumberReader(new StringReader(remoteData));
			String line=null;
			try {				
				while ((line=lnr.readLine())!=null){
					FileVersion ver = new FileVersion(line);
					// Version number -1 marks the current version. It is kept only when the caller
					// asks for it.
					if (ver.getVersionNumber() == -1) {
						if (includeCurrentVersion) tempList.add(ver);
					} else
						tempList.add(ver);					
				}
			}catch (IOException ee){		
			}catch (ParseException ee){
				Logger2.log(Logger2.ERROR, this, "Server returned an invalid reponse for operation 'over'. Data = " + remoteData);
			}			
			return tempList;
		}
	}		
	
	
	private  String buildFileKey(){
		StringBuilder strBuf = new StringBuilder();
		// Builds the "fn" key, for example profile "p" and path "a/b" give "p$a/b".
		strBuf.append(profileName).append("$").append(relativePath);
		return strBuf.toString();
	}		
	
	public final String getRelativePath() {
		return relativePath;
	}	
	
	public final String getServerPath() {
		return serverPath;
	}
	
	
	public final String getTopLevelFolder() {
		return topLevelFolder;
	}

	
	/**
	 * Asks the server to rebuild the selected version of this file for download. 
	 * @param selectedVersionNumber
	 * @return true on success
	 * @throws IOException
	 */
	public final boolean download(int selectedVersionNumber) throws IOException {		
		return runOperation("dn", selectedVersionNumber);				
	}

	
	private boolean runOperation(String subtype, int selectedVersionNumber) throws IOException {
		// keys
		// fn -> file key (profile name $ relative path)
		// uid -> user name
		// pwd -> password
		// vn -> version number
		// st -> sub type of the operation


		Map<String,String> map = new HashMap<String,String>();

		map.put("fn", buildFileKey());
		map.put("uid", uid);
		map.put("pwd", password);
		map.put("vn", String.valueOf(selectedVersionNumber));
		map.put("st", subtype);
		
		ServerClient svrClient = new ServerClient();
		String svrURL = ServerClient.buildOperationUrl(serverUrl, "over");
		String remoteData = new HttpPoster().post(svrURL, map);

		if (remoteData == null ){
			Logger2.log(Logger2.ERROR, this, "A null returned by PostURLAsAstring. URL = " + svrURL);
			return false;
		}else{
			remoteData = remoteData.trim();
			
			// Any reply other than "ok" (case-insensitive) counts as failure and is logged.
			if (remoteData.equalsIgnoreCase("ok"))
				return true;
		}
	
		Logger2.log(Logger2.ERROR, this, "Unable to rebuild file on the server. Error: " + remoteData);			
		return false;		
	}
	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public final void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}
	

	public final void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}


	public final void setTopLevelFolder(String topLevelFolder) {
		this.topLevelFolder = topLevelFolder;
	}


	public final void setUid(String uid) {
		this.uid = uid;
	}

	public final void setValid(boolean valid) {
		this.valid = valid;
	}
}
