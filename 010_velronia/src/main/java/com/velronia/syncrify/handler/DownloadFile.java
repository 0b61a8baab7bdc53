/*
 * Streams a stored file to the caller after throttling, authentication and path containment
 * checks. The "fn" parameter names either a session-scoped file in the temp folder (path=temp) or
 * a backup entry written as mountingPoint$path. A backup entry is resolved against the folder
 * RepositoryResolver maps the mount point to, or else against the user's repository path.
 * Credentials come from uid/pwd when both are given, otherwise from the session's Worker, and
 * failed checks feed LoginThrottle and the audit log before a 401 or 404 is sent. isWithin checks
 * each resolved file against its base folder before it is served.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.util.CharEncoder;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.sradef.servlet.base.RequestAuthenticator;
import com.velronia.sradef.util.LoginThrottle;
import com.velronia.syncrify.core.RepositoryResolver;
import com.velronia.syncrify.core.SecurityAlerter;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Serves a backed up file, or a file from the temp folder, for download.
 */
public class DownloadFile extends FileDownload
{
	@Override
	public boolean handle()
	{
		String fileName = request.getParameter("fn");
		String userId   = request.getParameter("uid");
		String pwd	  = request.getParameter("pwd");
		request.getAttribute("AllowDownloadWithoutAuth");
		// A throttled caller gets a 401 before any lookup, so no file access or password check
		// happens while the caller is blocked.
		if (LoginThrottle.getInstance().isThrottled(request, userId, pwd))
		{
			LoggingFW.log(30000, this, "User: " + userId + 
				" is blocked from downloading files due to several incorrect login attempts.");
			send401();
			return true;
		}
		String fn = org.apache.commons.lang.g.a(fileName);
		String bs64 = request.getParameter("bs64");
		if (bs64 != null && bs64.equals("true")) 
		{
			try 
			{
				fn = new String(CharEncoder.toBytes(fn.toCharArray()), "UTF-8"); 
			} catch (UnsupportedEncodingException e) { }
		}
		if (fn == null)
		{
			send404();
			return true;
			
		}
		// Literal parent-directory segments are rejected outright, with a policy alert and a
		// failed attempt recorded against the throttle.
		if (fn.indexOf("../") >= 0 || fn.indexOf("..\\") >= 0)
		{
			send404();
			SecurityAlerter.getInstance().sendPolicyViolationAlert(request, 
				2, 
				"Someone tried sending a manual HTTP request in an " + 
				"attempt to download a file that he/she should not have done. File name = " + fn, 
				userId == null ? " Unknown " : userId);
			LoginThrottle.getInstance().recordAttempt(request, userId, pwd, false);
			return true;
		}
		String path = request.getParameter("path");
		boolean fromTempFolder = (path != null && path.equals("temp"));
		File f;
		if (fromTempFolder)
		{
			// The session id prefix ties the temp file to the current session: for session "ABC"
			// and fn "report.zip" the file read is temp/ABC_report.zip.
			f = new File("temp", request.getSession().getId() + "_" + fn);
			if (isWithin(new File("temp"), f) && f.exists())
			{
				serveFile(f, true, fn);
			}
			else
			{
				// Add to audit log
				Auditor.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
				send404();
			}
			return true;
		} 
		else if (userId == null)
		{
			// Without a uid, the session must hold a current mounting point and fn must start with
			// it, so session-only callers are held to that mount point's name prefix.
			String mtPoint = (String) request.getSession().getAttribute("CurrentMountingPoint");
			if (mtPoint == null)
			{
				// User seems to not be logged in.
				send401();
				return true;
			}
			if (!fromTempFolder && !fn.startsWith(mtPoint))
			{
				send401();
				return true;
			}
		}

		LoggingFW.log(10000, "DownloadFile", "Downloading " + fn);
		// For fn "Docs$reports/a.txt" the split gives mount point "Docs" and relative path
		// "reports/a.txt"; a name with no '$' is rejected here.
		int dollarPosition = fn.indexOf('$');
		if (!fromTempFolder && dollarPosition < 0) 
		{
			// Add to audit log
			Auditor.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
			send404();
			return true;
		}
		String mountingPoint = fn.substring(0, dollarPosition);
		String login;
		DefaultUserHolder user;
		// Explicit credentials are checked as a password login; otherwise the session Worker's
		// login is looked up with a null password, relying on the session having been
		// authenticated already.
		if (userId != null && pwd != null)
		{
			login = userId;
			user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, pwd);

		}
		else
		{
			RequestAuthenticator worker = (RequestAuthenticator) request.getSession().getAttribute("Worker");
			if (worker == null)
			{
				send404();
				return true;
			}
			login = worker.getLogin();
			user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null);
		}
		
		if (user == null)
		{
			Auditor.getInstance().logAction(request, 14, 
				"Download request received from an unauthroized user. User name " + login + 
				", file name = " + fn);
			LoginThrottle.getInstance().recordAttempt(request, userId, pwd, false);
			send401();
			return true;
		}

		// fn is in the format
		// [mounting point]$[path]
		File fRoot;
		File fRequested = null;
		File fBase = null;
		
		// Fetch real file name for the given mounting point
		fRoot = RepositoryResolver.getInstance().resolve(login, mountingPoint);
		// When the resolver knows the mount point, the path after '$' is taken relative to its
		// folder; otherwise the mount point becomes a subfolder of the user's repository, e.g.
		// <repo>/Docs/reports/a.txt, and the whole repository becomes the containment base.
		if (fRoot != null)
		{
			fBase = fRoot;
			fRequested = new File(fRoot, fn.substring(dollarPosition+1));
		}
		
		if (fRequested == null)
		{
			// In case fRoot was null
			fBase = new File(String.valueOf(user.getFullRepositoryPath()));
			fRequested = new File(user.getFullRepositoryPath(), mountingPoint + GenericUtils.PATH_SEPARATOR + fn.substring(dollarPosition+1));
		}
		
		if (!isWithin(fBase, fRequested))
		{
			Auditor.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
			LoginThrottle.getInstance().recordAttempt(request, userId, pwd, false);
			send404();
			return true;
		}
		
		String previewFlag = request.getParameter("preview"); 
		// preview=true passes false as serveFile's second argument, while any other value passes
		// true.
		boolean isForPreview = (previewFlag != null && previewFlag.equals("true")) ? true : false;
		
		if (fRequested.exists())
		{
			Auditor.getInstance().logAction(request, 11, "File name: " + fRequested.getPath());
			serveFile(fRequested, !isForPreview);
		}
		else
		{
			// Add to audit log
			Auditor.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fn);
			send404();
		}
		return true;
	}

	/**
	 * Returns true if the target, once normalized, lies inside the base folder.
	 */
	private static boolean isWithin(File base, File target)
	{
		try
		{
			// Both paths are made absolute and normalized so "." and ".." segments are folded
			// before comparison; Path.startsWith then matches whole name elements, so /data/repo2
			// is not inside /data/repo. A path the platform cannot parse counts as outside.
			Path b = base.toPath().toAbsolutePath().normalize();
			Path t = target.toPath().toAbsolutePath().normalize();
			return t.startsWith(b);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

}
