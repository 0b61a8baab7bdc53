/*
 * Serves a user's profile XML to a client once its credentials pass the login attempt tracker and
 * the user manager. A request carries uid, pwd, fileName and an optional 4res flag. Blocked or
 * unknown users get "001". A file name with a path separator or the wrong suffix gets "003" and is
 * logged as a security event. A readable profile file is sent back as XML using the encoding
 * declared inside it. When no such file exists but 4res is "true" and the user has a matching
 * profile folder, an XML listing of that folder is built and sent instead.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatcher;
import com.velronia.commons.util.regex.RegexSearchParam;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.common.FileSuffixes;
import com.velronia.syncrify.common.FolderProfileEntry;
import com.velronia.syncrify.cache.SecurityEventLogger;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

/**
 * This class is primarily used to fetch the full profile of a user.
 */
public class FetchProfileXml extends AbstractPageHandler {

	public FetchProfileXml() {
	}

	@Override
	public boolean handle() {
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("pwd");
		String fileName = request.getParameter("fileName"); 		
		// Only the exact string "true" turns on the folder listing fallback; a missing parameter
		// or any other value leaves it off.
		boolean useNewTransferFormat = (request.getParameter("4res") != null && request.getParameter("4res").equals("true"));
						
		if (pwd == null) {
			// A missing password becomes a placeholder string, so the tracker and the user lookup
			// below receive a value rather than null.
			pwd = "SomeInvalidValue";
		}

		if (LoginAttemptTracker.getInstance().isBlocked(this.request, uid, pwd)) {
			LoggingFW.log(30000, this,
					"User: " + uid + " is blocked from fetching profile XML due to several incorrect login attempts.");
			displayText("001");
			return true;
		}

		UserManager um = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder uh = um.fetchUserHolder(uid, pwd);
		if (uh != null) {			
			// Rejecting both slash kinds keeps the name to a single entry directly inside the
			// user's repository folder when the File is built below.
			if (fileName.indexOf('/')>=0 || fileName.indexOf('\\')>=0 || !fileName.endsWith(FileSuffixes.PROFILE_SUFFIX) ) {
				displayText("003");
				
				SecurityEventLogger.getInstance().logEvent(this.request,	2, "User " + uh.getFullName()
						+ " (" + uid + ") tried sending a manual HTTP request in an attempt to download a file that he/she should not have done. File name = " + fileName,
						uid);

				return true; // Done with HTTP request
			}
					
			// Removing the suffix length from the end gives the profile name used for the folder
			// fallback; a name of N characters followed by the suffix yields its first N
			// characters.
			String profileName = fileName.substring(0, fileName.length() - FileSuffixes.PROFILE_SUFFIX.length());
			File profileFile = new File(uh.getFullRepositoryPath(), fileName);
			LoggingFW.log(10000, "FetchProfileXml", "Saving profile file to: " + profileFile.getAbsolutePath());
						
			if (profileFile.exists()) {					

				String encoding="";
				try {
					String rawProfileData = GenericUtils.readFile(profileFile, "UTF-8");
					
					// Using regular expression to find out what encoding is the profile file in					
					RegexMatcher matcher = new RegexMatcher();

					RegexSearchParam[] replaceParams = new RegexSearchParam[1];
					replaceParams[0] = new RegexSearchParam();
					// Group 2 is the inner group and captures the same text as group 1, the value
					// between the quotes; occurrence 1 takes the first declaration, so
					// encoding="UTF-8" yields UTF-8.
					replaceParams[0].setGroup(2);
					replaceParams[0].setOccurrence(1);
					replaceParams[0].setPattern("encoding=\"(([^\"]*))\"");
					encoding = RegexUtil.extractMatch(rawProfileData, replaceParams, matcher);
					// A negative match index means no declaration was found, so whatever
					// extractMatch returned is discarded and the default display is used.
					if (matcher.getMatchIndex() < 0) {
						encoding ="";
					}					
											
					if (encoding != null && encoding.length() > 0) {
						displayXML(rawProfileData, encoding);
					} else {
						displayXML(rawProfileData);
					}
				} catch (Throwable t) {
					LoggingFW.log(40000, this,
							"Unable to fetch profile data from " + profileFile.getAbsolutePath() + ". Error: " + t.getMessage());
					displayText("002");
				}
			} else {
				File folderProfile = uh.getProfileFolder(profileName);
				if (useNewTransferFormat && folderProfile != null) {
					String folderProfileXml = buildFolderProfileXml( folderProfile);
					displayXML(folderProfileXml);
				} else {
					displayText("003");
				}
			}
		} else {
			displayText("001");
			// Only failed credential checks are recorded; blocked requests return earlier and are
			// not counted again here.
			LoginAttemptTracker.getInstance().recordAttempt(this.request, uid, pwd, false);
		}
		return true;
	}

	/**
	 * Directories become entries carrying their name in the second field, and plain files get an
	 * empty string there. The render is bracketed by a random 10-character token that is set
	 * before render and released right after. A null listing yields an empty entry list rather
	 * than an error.
	 */
	private static String buildFolderProfileXml(File folderProfile) {
		FileSuffixes fs = new FileSuffixes(null);
		File files[]= folderProfile.listFiles();
		if (files != null) {
			for (int x=0;  x < files.length; x++) {
				FolderProfileEntry tpe;
				if (files[x].isDirectory()) {
					tpe = new FolderProfileEntry(files[x].getName(), files[x].getName(), "");				
				} else {
					tpe = new FolderProfileEntry(files[x].getName(), "", "");
				}	
				fs.getEntries().add(tpe);		
			}
		}	
		
		String key = GenericUtils.randomAlphanumeric(10);	
		fs.setToken(key);
		fs.setWithHeader(false);
		String xml = fs.render();
		FileSuffixes.release(key);
		return xml;
	}

}
