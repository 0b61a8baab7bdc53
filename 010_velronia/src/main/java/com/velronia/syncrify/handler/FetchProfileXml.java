package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.IpAddressValidator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatchBounds;
import com.velronia.commons.util.regex.RegexSearchParam;
import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.servlet.base.TextRequestHandler;
import com.velronia.sradef.util.LoginThrottle;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.IncludedObject;
import com.velronia.syncrify.core.SecurityAlerter;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

/**
 * Returns the XML of a user's profile file. The specified file must end with the profile
 * extension. For a "4res" request whose profile file does not exist, a profile listing the
 * contents of the profile folder is returned instead.
 */
public class FetchProfileXml extends TextRequestHandler
{

	@Override
	public boolean handle()
	{
		String login = request.getParameter("uid");
		String pwd	 = request.getParameter("pwd");
		String fn	 = request.getParameter("fileName");
		boolean ransomw4 = request.getParameter("4res") != null && request.getParameter("4res").equals("true");

		// A missing password becomes a placeholder so the throttle and the user lookup never
		// receive null.
		if (pwd == null) pwd = "SomeInvalidValue";  // Assign pwd a bogus value when missing
		if (LoginThrottle.getInstance().isThrottled(request, login, pwd))
		{
			LoggingFW.log(30000, this, "User: " + login + 
				" is blocked from fetching profile XML due to several incorrect login attempts.");
			// Reply codes: 001 means throttled or not authorized, 002 means a read error, and 003
			// means a bad name or a missing profile.
			displayText("001");
			return true;
		}
		// Authorize
		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder user = userManager.fetchUserHolder(login, pwd);
		if (user == null)
		{
			displayText("001");
			LoginThrottle.getInstance().recordAttempt(request, login, pwd, false);
			return true;
		}

		// Allowing no separators at all keeps fn a plain file name directly inside the repository
		// folder; fn is not null-checked here.
		if (fn.indexOf('/')>= 0 || fn.indexOf('\\') >= 0 ||
			!fn.endsWith(ClientProfile.profileExtension))
		{
			displayText("003");
			SecurityAlerter.getInstance().sendPolicyViolationAlert(request, 
				2, 
				"User " + user.getFullName() + " (" + login + ") tried sending a manual HTTP request in an " + 
				"attempt to download a file that he/she should not have done. File name = " + fn, login);
			return true;
		}
		String profileName = fn.substring(0, fn.length() - ClientProfile.profileExtension.length()); 
		File f = new File(user.getFullRepositoryPath(), fn);
		LoggingFW.log(10000, "FetchProfileXml", "Saving profile file to: " + f.getAbsolutePath());
		if (f.exists())
		{	
			try
			{
				String content, encoding;
				String contentWithXMLHeader = GenericUtils.readFile(f, "UTF-8");
				// The following will extract the encoding value, e.g. if it is UTF-8 or something else.
				RegexSearchParam[] param = new RegexSearchParam[1];
				RegexMatchBounds bounds = new RegexMatchBounds();
				param[0] = new RegexSearchParam();
				param[0].setGroupNumber(2);
				param[0].setInstanceNumber(1);
				param[0].setRegexString("encoding=\"(([^\"]*))\"");
				// Group 2 holds the declared XML encoding, so for encoding="UTF-8" the content is
				// served as UTF-8.
				encoding = IpAddressValidator.extractMatch(contentWithXMLHeader, param, bounds);
				if (bounds.getStart() >= 0)
				{
					content = encoding;
				}
				else
				{
					content = "";
				}
				if (content == null || content.length() <= 0)
				{
					displayXML(contentWithXMLHeader);
				}
				else
				{
					displayXML(contentWithXMLHeader, content);
				}
			}
			catch(Throwable e)
			{
				LoggingFW.log(40000, this, "Unable to fetch profile data from " + 
						f.getAbsolutePath() + ". Error: " + e.getMessage());
				displayText("002");
			}
		}
		else
		{
			File profileFolder = user.getProfileFolder(profileName);
			// The folder listing is returned only for "4res" requests; otherwise a missing profile
			// gives 003.
			if (ransomw4 && profileFolder != null)
			{
				displayXML(buildFolderProfileXml(profileFolder));
			}
			else
			{
				displayText("003");
			}
		}
		return true;
	}

	private static String buildFolderProfileXml(File profileFolder)
	{
		// Tell it about the files and folders of the profile folder
		ClientProfile profile = new ClientProfile(null);
		File[] files = profileFolder.listFiles();
		if (null != files)
		{
			for (int i=0; i<files.length; i++)
			{
				IncludedObject pfElem;
				if (files[i].isDirectory())
				{
					// Folders get their name as the second argument, while files pass an empty
					// string there.
					pfElem = new IncludedObject(files[i].getName(), files[i].getName(), "");
				}
				else
				{	
					pfElem = new IncludedObject(files[i].getName(), "", "");
				}
				profile.getIncludedObjects().add(pfElem);
			}
		}
		// Save the profile under a random name; it is deleted right after its data is read.
		String profileNameUnzipped = GenericUtils.randomString(10);
		profile.setProfileName(profileNameUnzipped);
		profile.save(false);
		String finalProfileXml = profile.readProfileData();
		// The temporary profile is deleted right after it is read, so only the returned XML
		// remains.
		ClientProfile.delete(profileNameUnzipped);
		return finalProfileXml;
	}
	
}
