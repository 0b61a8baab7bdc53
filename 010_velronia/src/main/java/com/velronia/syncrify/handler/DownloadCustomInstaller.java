/*
 * Serves a downloadable client artifact chosen by the "type" request parameter. Installer and
 * client-jar types map to fixed CBrand paths. The two database driver types go through
 * fetchJarFile, which has Database ensure the jar is present in the extension library folder.
 * "ftl" instead returns an installer link pointing back at this operation with type=jar. A
 * resolved file that exists is streamed as an attachment, or, when md5=true, only its MD5 digest
 * is sent as text; a missing or unknown type or an absent file yields a 404, and handle returns
 * true in every case.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileDigest;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.syncrify.client.InstallerLink;
import com.velronia.syncrify.c.ExtensionLoader;

import java.io.File;

/**
 * Serves the custom client installers, the client jar and the database driver jars.
 */
public class DownloadCustomInstaller extends FileDownload
{
	/**
	 * Ensures the jar with the specified file name exists and returns it, or null if it could not be obtained.
	 */
	private File fetchJarFile(String fileName)
	{
		Database database = new Database();
		// errMsg is handed to ensureJarExists and is only read when that call reports failure, so
		// its text ends up in the error log entry.
		StringBuffer errMsg = new StringBuffer();
		if (database.ensureJarExists(errMsg, fileName))
		{
			return new File(ExtensionLoader.getExtLibsDir(), fileName);
		}
		LoggingFW.log(LoggingFW.ERROR,  this, "Unable to download " + fileName + ". " + errMsg.toString());
		return null;
	}
	@Override
	public boolean handle()
	{
		String type;
		File f = null;
		if ((type = request.getParameter("type")) == null)
		{
			send404();
			return true;
		}
		// Only the exact value "true" switches to digest mode; any other value, or none, serves
		// the file itself.
		boolean md5 = request.getParameter("md5") != null && request.getParameter("md5").equals("true");
		
		if (type.equals("windows"))
		{
			f = new File(CBrand.CUSTOM_CLIENT_WINDOWS);
		}
		else if (type.equals("windows64"))
		{
			f = new File(CBrand.CUSTOM_CLIENT_WINDOWS64);
		}
		else if (type.equals("winServ32"))
		{
			f = new File(CBrand.CUSTOM_CLIENT_WIN_SERV);
		}
		else if (type.equals("winServ64"))
		{
			f = new File(CBrand.CUSTOM_CLIENT_WIN_SERV64);
		}
		else if (type.equals("mac"))
		{
			f = new File(CBrand.CUSTOM_CLIENT_MAC);
		}
		else if (type.equals("linux"))
		{
			f = new File(CBrand.CUSTOM_CLIENT_LINUX);
		}
		else if (type.equals("jar"))
		{
			f = new File(CBrand.CUSTOM_CLIENT_JAR);
		}
		else if (type.equals("ftl"))
		{
			// For operation "X" this yields "/app?operation=X&type=jar", so the link fetches the
			// client jar through this same handler.
			String link = "/app?operation=" + worker.getOperation() + "&type=";
			String txt = link + "jar";
			
			displayText(new InstallerLink(txt,
					"SyncrifyClient.jar",
					"$INSTALL_DIR/").toString());
			
			return true;
		}
		else if (type.equals("pl_mssql"))
		{
			f = fetchJarFile("jtds.jar");
		}
		else if (type.equals("pl_mysql"))
		{
			f = fetchJarFile("mysql.jar");
		}
		else
		{
			send404();
			return true;
		}
		// f is null when fetchJarFile failed, which falls through to the 404 below just like a
		// missing installer file.
		if (f != null && f.exists())
		{
			if (md5)
			{
				try
				{
					String md5Sig = FileDigest.computeMd5(f);
					displayText(md5Sig);
				}
				catch (VelroniaException e)
				{
					LoggingFW.log(LoggingFW.ERROR,  this, "Unable to calc MD5 signature for " + f.getAbsolutePath() + ". Error: " + e.getMessage());
					send500();
				}
			}
			else
			{
				serveFile(f, true, f.getName());
			}
		}
		else
		{
			send404();
		}
		return true;
	}
}
