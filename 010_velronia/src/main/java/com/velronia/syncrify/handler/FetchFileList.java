/*
 * Returns a plain-text listing of files under one of a user's mount points, one
 * "lastModified|size|relativePath" line per entry. handle checks throttling, authenticates
 * uid/pwd, splits "fn" at '$' into mount point and path, resolves the mount point's folder and
 * rejects anything that normalizes outside it. It then reads the listing options and lets
 * appendFileList walk the tree into one shared buffer. Failures are answered as text bodies
 * starting with "ERROR:" or as an empty body, rather than through the send401/send404 pages.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.audit.IpAddressValidator;
import com.velronia.commons.util.FileDigest;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.servlet.base.TextRequestHandler;
import com.velronia.sradef.util.LoginThrottle;
import com.velronia.syncrify.core.BackupFilters;
import com.velronia.syncrify.core.SecurityAlerter;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public class FetchFileList extends TextRequestHandler
{
	@Override
	public boolean handle()
	{
		String fileNames   = request.getParameter("fn");
		String login 	   = request.getParameter("uid");
		String pwd         = request.getParameter("pwd");
		
		if (LoggingFW.isDebugEnabled(this))
		{
			LoggingFW.log(10000, this, "\r\n\r\n" + getAllRequestHeaders());
		}
		if (LoginThrottle.getInstance().isThrottled(request, login, pwd))
		{
			LoggingFW.log(30000, this, "User: " + login + 
				" is blocked from fetching FList. Too many incorrect login attempts.");
			// A throttled caller and an empty fn both get an empty body, which reads the same as a
			// folder with nothing to list.
			displayText("");
			return true;
		}
		if (fileNames == null || fileNames.trim().length()==0)
		{
			displayText("");
			return true;
		}
		
		// Backslashes become forward slashes first, so "Docs$a\b" and "Docs$a/b" split and resolve
		// the same way.
		String fn = GenericUtils.replace(fileNames, "\\", "/", true);
		
		int dollarPosition = fn.indexOf('$');
		if (dollarPosition < 0) 
		{
			// Add to audit log
			Auditor.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
			displayText("ERROR: Invalid request");
			return true;
		}
		
		String mountingPoint = fn.substring(0, dollarPosition);
		
		final DefaultUserHolder user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, pwd);
		
		if (user == null)
		{
			Auditor.getInstance().logAction(request, 14, 
				"Download request received from an unauthroized user. User name " + login + ", file name = " + fn);
			LoginThrottle.getInstance().recordAttempt(request, login, pwd, false);
			displayText("ERROR: Not authorized. Ensure user id and/or password is correct.");
			return true;
		}
		
		// Checked after authentication so the policy alert can name the user; the isWithin check
		// below covers what this literal match does not.
		if (fn.indexOf("../") >= 0 || fn.indexOf("..\\") >= 0)
		{
			displayText("ERROR: Invalid request");

			SecurityAlerter.getInstance().sendPolicyViolationAlert(request, 
					2, 
					"User " + user.getFullName() + " (" + login + ") tried sending a manual HTTP request in an " + 
					"attempt to download a file that he/she should not have done. File name = " + fn, login);
			return true;
		}
		
		// basePath is the mount point's absolute folder, and its length is later cut from each
		// listed path, e.g. base /data/u1/Docs and file /data/u1/Docs/a/b.txt give "/a/b.txt"
		// before any separator conversion.
		File absoluteFile = (IpAddressValidator.getResolver()).getAbsoluteFile(user.getLogin(), mountingPoint, "", "");
		String basePath = absoluteFile.getAbsolutePath();
		File fRequested = new File(absoluteFile.getAbsoluteFile(), fn.substring(dollarPosition+1));
		if (!isWithin(absoluteFile, fRequested))
		{
			Auditor.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
			displayText("ERROR: Invalid request");
			return true;
		}
		StringBuffer sb;
		boolean noRecurse = request.getParameter("norecurse") != null && request.getParameter("norecurse").equals("true");
		int enchash = 0;
		// An unparsable enchash is logged and left at 0, which keeps plain byte lengths in the
		// size field.
		if (request.getParameter("enchash") != null && request.getParameter("enchash").length() > 0)
		{
			try
			{
				enchash = Integer.parseInt(request.getParameter("enchash"));
			}
			catch(Throwable e)
			{
				LoggingFW.log(40000, this, "enchash is invalid: " + request.getParameter("enchash"));
			}
		}
		int includeDirs = request.getParameter("includeDir") == null ? 0 : Integer.parseInt(request.getParameter("includeDir"));
		// Any positive maxFiles forces includeDirs to 2, so capped listings always contain folder
		// lines.
		int maxFiles = request.getParameter("maxFiles") == null ? -1 : Integer.parseInt(request.getParameter("maxFiles"));
		if (maxFiles > 0)
		{
			includeDirs = 2;
		}
		sb = new StringBuffer(32000);
		appendFileList(basePath.length(), fRequested, sb, noRecurse, 0, enchash, includeDirs, maxFiles);
		this.response.setCharacterEncoding("UTF-8");
		displayText(sb.toString());
		return true;
		
	}
	/**
	 * Recursive worker behind handle. count is 0 only for the call on the requested file itself;
	 * each child call gets a positive value, which is what the folder-line and noRecurse checks
	 * test. A plain file adds one line; a folder adds its own line with size -1 (only when
	 * includeDirs is 2 and it is not the root) and then its filtered children. Paths are sliced by
	 * basePathLen, so they stay relative to the mount point as long as each path begins with
	 * basePath.
	 */
	private void appendFileList(int basePathLen, File f, StringBuffer sb, boolean noRecurse, int count, int enchash, int includeDirs, int maxFiles)
	{
		String path;
		if (!f.exists()) 
		{
			LoggingFW.log(10000, this, "Requested file does not exist. " + f.getAbsolutePath());
			return;
		}
		if (f.isDirectory())
		{
			// Send details for this directory if "include directory" flag is on
			if (includeDirs == 2 && count > 0)
			{
				// First add timestamp|size|
				path = f.getPath();
				path = path.substring(basePathLen);
				if (IpAddressValidator.isWindowsHost()) path = path.replace('\\', '/');
				sb.append(f.lastModified());
				sb.append("|").append("-1"); // Negative value means this represents a folder
				sb.append("|").append(path).append("\r\n"); 
			}

			// With noRecurse the requested folder's direct children are listed but subfolders are
			// not opened, giving a one-level listing.
			if (noRecurse && count > 0) return;
			
			File[] allFiles = FileDigest.toFileArray(f.listFiles(BackupFilters.createBackupFilter("")));
			if (allFiles != null)
			{
				// maxFiles applies per folder and admits indexes 0 through maxFiles, e.g. 4
				// entries when it is 3; zero or negative means no cap.
				for (int i=0; i<allFiles.length && (maxFiles <=0 || i <=maxFiles); i++)
				{
					appendFileList(basePathLen, allFiles[i], sb, noRecurse, ++count, enchash, includeDirs, maxFiles);
				}
			}
			return;
		}

		// First add timestamp|size|
		path = f.getPath();
		path = path.substring(basePathLen);

		// With enchash set, the size field carries the computeChecksumPrefix result instead of the
		// byte length, unless that result is negative.
		long len = f.length();
		if (enchash != 0)
		{
			FileDigest fdigest = new FileDigest();
			long encrypted = fdigest.computeChecksumPrefix(f, enchash);
			if (encrypted >=0) len = encrypted;
		}
		if (IpAddressValidator.isWindowsHost()) path = path.replace('\\', '/');
		sb.append(f.lastModified());
		sb.append("|").append(len).append("|").append(path).append("\r\n"); 
		if (LoggingFW.isDebugEnabled("FetchFileList"))
		{
			LoggingFW.log(10000, "FetchFileList", "Sending: " + path);
		}
	}
	/**
	 * Returns true if the target, once normalized, lies inside the base folder.
	 */
	private static boolean isWithin(File base, File target)
	{
		try
		{
			Path b = base.toPath().toAbsolutePath().normalize();
			Path t = target.toPath().toAbsolutePath().normalize();
			return t.startsWith(b);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}
	@Override
	protected void send401()
	{
		// These overrides show the worker's named error pages ("unauthorized", "fileNotFound");
		// handle itself answers every failure through displayText.
		worker.sendErrorPage("unauthorized", request, response);
	}
	@Override
	protected void send404()
	{
		worker.sendErrorPage("fileNotFound", request, response);
	}
}
