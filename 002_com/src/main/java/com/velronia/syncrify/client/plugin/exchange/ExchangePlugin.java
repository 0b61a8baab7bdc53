/*
 * Backs up Exchange mailbox exports in two steps: it runs the pre-backup script, then confirms
 * that a .pst file in the shared folder was written during the run. Restore runs
 * RestoreExchange.cmd while the installed restore filter is marked as restoring. Two settings
 * objects are shared across the methods: this.settings holds the Exchange folder paths, and the
 * inherited super.settings holds the friendly name and enabled flag. ExchangeXmlHelper reads and
 * writes both together. The shared folder path drives the backup job, the dump file, the file
 * count and the output check alike.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.logging.Logger2;
import app.util.ExtensionFileFilter;
import app.util.FileUtils2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Performs all exchange related activities
 */
public final class ExchangePlugin extends PrePostPlugin implements RestorePlugin
{
	/**
	 * Shadows the inherited settings field, so code here must pick this.settings for paths and
	 * super.settings for name and enabled state, as the XML helpers do.
	 */
	private ExchangeSettings settings = null;
	/**
	 * Stays null until setRestoreFilter is called, so until then getFileFilter returns null and
	 * performRestore skips the restore script.
	 */
	private RestoreFilter restoreFilter = null;

	public ExchangePlugin()
	{
		this.settings = new ExchangeSettings();
	}

	@Override public BackupJob buildHolder()
	{
		final File dbFolder = getFolder();

		// The job points at the shared folder, is named after the friendly name and is limited to
		// files matching *.pst; setPluginBased marks it as produced by this plugin.
		final BackupJob oneHolder = new BackupJob(dbFolder.getAbsolutePath(), super.settings.getFriendlyName(), "*.pst");
		oneHolder.setPluginBased(true);
		return oneHolder;
	}

	/**
	 * Returns the folder of the exchange database. 
	 * This is the same as getFolder because here the dbName is ignored/not required
	 */
	@Override public File resolveDumpFile(String dbName){ return new File(this.settings.getSharedFolderPath()); }

	public ExchangeSettings getExchangeSettings(){ return settings; }
	@Override public FilenameFilter getFileFilter(){ return restoreFilter; }
	@Override public File getFolder(){ return new File(this.settings.getSharedFolderPath()); }
	@Override public String getSubPath(){ return super.settings.getFriendlyName(); }
	@Override public int getSortOrder(){ return 4; } 
	@Override public String getDisplayName(){ return "MSExchange"; }
	@Override public String getDescription(){ return null; }
	@Override public String getVersioningInfo(ClientProfile profile){ return getSubPath(); }
	public String getFileFilterPattern(){ return "*.pst"; }
	@Override public boolean isEnabled(){ return super.settings.isEnabled(); }

	@Override
	public String getIdentifier()
	{
		// Loaded relative to this class's package; if it is missing, an empty string is returned
		// and no files are counted.
		final InputStream inp = getClass().getResourceAsStream("QuickInfoExchange.htm");

		if(inp == null)
		{
			Logger2.log(Logger2.ERROR, this, "Unable to read QuickInfoExchange.htm from JAR");
			return "";
		}

		int totalFiles = 0;
		final File ePath = new File(this.settings.getSharedFolderPath());

		// A missing shared folder leaves the count at 0; listFiles can also return null on an I/O
		// error, which is treated the same way.
		if(ePath.exists())
		{
			final ExtensionFileFilter filter = new ExtensionFileFilter();
			filter.addExtension(".pst");
			final File files[] = ePath.listFiles(filter);
			if(files != null) totalFiles = files.length;
		}

		final String sFileContents = FileUtils2.readStream(inp);

		// Hashtable rejects null values, so the friendly name and shared folder name must be
		// non-null here; the path is concatenated with an empty string, so a null path becomes the
		// text "null" instead.
		final Hashtable<String, String> replacements = new Hashtable<String, String>();
		replacements.put("PluginType", getDisplayName());
		replacements.put("lblFriendlyName", Messages.getInstance().getString("LBL_FRIENDLY_NAME"));
		replacements.put("lblSharedFolderName", Messages.getInstance().getString("LBL_EXCHANGE_SFN"));
		replacements.put("lblSharedFolderPath", Messages.getInstance().getString("LBL_EXCHANGE_SFP"));
		replacements.put("lblTotalFiles", Messages.getInstance().getString("FDR_TOTAL_FILES"));
		replacements.put("txtFriendlyName", super.settings.getFriendlyName());
		replacements.put("txtSharedFolderName", this.settings.getSharedFolderName());
		replacements.put("txtSharedFolderPath", this.settings.getSharedFolderPath()+"");
		replacements.put("txtTotalFiles", String.valueOf(totalFiles));

		// The template keys are matched using "##" as the marker passed to replaceKeywords.
		return FileUtils2.replaceKeywords(sFileContents, replacements, "##");
	}
	//===============================================================================================================================
	//========================================     Load/Save to XML   ===============================================================
	//===============================================================================================================================
	
	@Override
	public boolean readConfig(Document doc, Node oNodeSelf)
	{
		new ExchangeXmlHelper().readSettings(doc, oNodeSelf, this.settings, super.settings);
		return true;
	}

	@Override
	public boolean writeConfig(Document doc, Node oNodeSelf)
	{
		new ExchangeXmlHelper().writeSettings(doc, oNodeSelf, this.settings, super.settings);
		return true;
	}

	@Override public void setActive(boolean active){ super.settings.setEnabled(active); }

	public void setSettings(ExchangeSettings eeSetup){ this.settings = eeSetup; }
	/**
	 * Because of the cast, any filter other than a RestoreFilter throws ClassCastException here.
	 */
	public void setRestoreFilter(FilenameFilter aFilter){ this.restoreFilter = (RestoreFilter) aFilter; }

	@Override
	public boolean performBackup(ClientProfile aProfile, int actionType, StringBuffer failureReason, BackupListener viewer, int serversBuildNumber)
	{
		Logger2.log(Logger2.INFO, this, "setupPlugin called for Exchange. Direction = " + actionType);

		// Only action type 0 does work; any other value succeeds without running the script or
		// checking output.
		if(actionType == 0)
		{
			// Captured before the script runs, so checkBackupOutput can require files newer than
			// this moment.
			final long tSystemTime = System.currentTimeMillis();
			final boolean statusForExchangePre = runScript(failureReason, viewer);
			
			if(statusForExchangePre == false) // Pre plugin generated error
				return false;

			return checkBackupOutput(tSystemTime, failureReason);
		}
		else
			return true;
	}

	@Override
	public boolean performRestore(int actionType, ResultStatus rstatus, StringBuffer failureReason, BackupListener ftp1)
	{
		Logger2.log(Logger2.INFO, this, "tearPlugin called for Exchange. Direction = " + actionType + " - " + rstatus.name());

		// The script runs only for action type 2 and only once the restore dialog has installed a
		// filter; the restoring flag is set for the duration of the script call.
		if(actionType == 2 && this.restoreFilter != null)
		{
			this.restoreFilter.setRestoring(true);
			File restoreScript = new File(this.settings.getScriptFolder(), "RestoreExchange.cmd");
			// A missing RestoreExchange.cmd passes null to executeScript.
			String rScript = restoreScript.exists() ? restoreScript.getAbsolutePath() : null;
			boolean success = executeScript(failureReason, ftp1, rScript);
			this.restoreFilter.setRestoring(false);
			// The flag is reset before a failure is returned, so the filter never stays in
			// restoring mode.
			if(success == false) return false;
		}

		return true;
	}

	@Override
	public String toString(){ return super.settings.getFriendlyName(); }

	/**
	 * Checks the time stamp of the pst files and compares them to the given start time
	 * 
	 * @param sysTime
	 *            time when the backup was started
	 * @param failureReason
	 *            receives the error if no PST file was found or none was updated
	 * @return true if a PST file was modified after sysTime
	 */
	private boolean checkBackupOutput(long sysTime, StringBuffer failureReason)
	{
		final ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addExtension(".pst");
		final File pstFiles[] = new File(this.settings.getSharedFolderPath()).listFiles(filter);
		final String exchangeError = Messages.getInstance().getString("ERROR_EXCHANGE_BACKUP");

		// An absent or empty folder fails with the same message as stale files.
		if(pstFiles == null || pstFiles.length == 0){ failureReason.append(exchangeError); return false; }

		// The comparison is strict: with a start time of 1000 ms, a file stamped 1500 passes,
		// while files stamped 1000 or 900 fall through the loop and fail.
		for(int i = 0; i < pstFiles.length; i++)
			if(pstFiles[i].lastModified() > sysTime)
				return true; // Found a file that was modified after the backup was started

		failureReason.append(exchangeError);
		return false;
	}

	@Override
	protected void attachOutput(OutputStream os)
	{
		// Writes a separator line into the script output so that each run's log can be told apart.
		final String dateTime = FileUtils2.getTimestamp();
		final StringBuilder sb = new StringBuilder();
		sb.append("\r\n\r\n-------- New exchange backup started on: " + dateTime + " ---------\r\n\r\n");

		try
		{
			// getBytes uses the platform default charset; an IOException is only logged, so the
			// backup goes on without the separator.
			os.write(sb.toString().getBytes());
		}
		catch(IOException e)
		{
			Logger2.log(Logger2.ERROR, this, "Unable to write boundary for Exchange plugin. " + e.getMessage());
		}
	}
}
