/*
 * Produces an HTML file comparing local files with their server copies. generateReport writes a
 * header template, then passes either one starting folder or every included and plugin folder
 * through the recursive writeFolderEntries. It tallies statuses and errors in a ReportSummary,
 * writes the footer template and passes the file to the host's onReportGenerated. The host also
 * supplies abort checks, the selection filter, diff flags and resource paths. The profile-name
 * constructor builds its own host, which emails the report.
 */
package com.velronia.syncrify.client;

import app.util.FileUtils2;
import app.crypt.HostInfo;
import com.velronia.a.error.ConfigException;
import errors.SyncException;

import config.ReportSummary;

import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import com.velronia.crypto.Base64Codec;
import com.velronia.crypto.FileUtils;
import app.crypt.TempFileManager;

import com.velronia.logging.Logger2;

import network.FileNameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;

/**
 * Generates an HTML report of the differences between client files and the files on the server
 */
public final class FileDiffReporter {
	private ClientProfile 		profile;
	private FileDiffReportHost 	view;
	/**
	 * When true, matched files are counted but get no table row.
	 */
	private boolean 			skipMatchedFiles;
	/**
	 * Optional; when it is null or does not exist, generateReport scans the whole profile instead.
	 */
	private File startingPath;
	/**
	 * Server folder name paired with startingPath; the full scan uses each folder's absolute path
	 * instead.
	 */
	private String topLevelFolderName;
	
	public FileDiffReporter (ClientProfile theProfile, File startingPath, String topLevelFolderName, FileDiffReportHost theView, boolean skipMatchedFiles) {
		this.view = theView;
		this.profile = theProfile;
		this.skipMatchedFiles = skipMatchedFiles;
		this.startingPath = startingPath;
		this.topLevelFolderName = topLevelFolderName;
	}
	
	/**
	 * Throws ConfigException for an invalid profile name and always skips matched files. It
	 * fetches quota data once, so the host's selection filter is the quota note, or an empty
	 * string when the fetch returns null.
	 */
	public FileDiffReporter (String profileName) throws ConfigException {
		this.profile = new ClientProfile(profileName);
		if (!profile.isValid()) {
			throw new ConfigException("Profile name " + profileName + " is not valid");
		}
		this.skipMatchedFiles = true;

		ServerClient client = new ServerClient();
		// A null result is allowed; the selection filter then becomes an empty string.
		final QuotaInfo holder = client.fetchQuota(profile.getServerUrlForHost(0), profile.getUserEmail(), profile.getWorkingPassword());
		// The built-in host never aborts, uses diff flags 0, discards status text and emails the
		// finished report.
		this.view = new FileDiffReportHost() {
			@Override
			public final boolean isAborted () { return false; }
			@Override
			public final String getSelectionFilter () { return (holder == null) ? "" : holder.note; }
			@Override
			public final int getDiffFlags () { return 0; }
			@Override
			public final String resolveResource (String resourceName) {
				return new ResourceResolver().resolve(resourceName);
			}
			@Override
			public final void onReportGenerated (File reportFile) {
				sendReportByEmail(reportFile);
			}
			@Override
			public final void displayStatus (String status) {}
		};
	}
	
	/**
	 * The body is the Base64 text of the whole report file, and encodeSubject becomes true only
	 * when that read succeeds. Otherwise the body is a plain error description and the subject is
	 * sent unencoded. The mail goes through a BackupRunner created with a null listener.
	 */
	protected final void sendReportByEmail (File fileDiffReport) {
		String subject = "File-diff report. Profile: " + profile.getProfileName() + ", host: " + HostInfo.lookupHostName(false);
		boolean encodeSubject = false;
		String message;
		
		try {
			message = new String(Base64Codec.encode(java.nio.file.Files.readAllBytes(fileDiffReport.toPath())));
			encodeSubject = true;
		} catch (FileNotFoundException e) {
			message = "Error - report file not found. " + fileDiffReport;
		} catch (IOException e) {
			message = "Unable to read file for file-diff report. File name: " + fileDiffReport + ". Error: " + e.getMessage();
		} catch (Throwable th) {
			message = "Unable to compose file-diff report. File name: " + fileDiffReport + ". Error: " + th.getMessage();
		}
		
		ServerClient server = new ServerClient();
		String url = ServerClient.buildOperationUrl(profile.getServerUrlForHost(-1), "usps");
		BackupRunner runner = new BackupRunner(null);
		runner.sendEmail(url, profile.getUserEmail(), profile.getWorkingPassword(), "the_admin", subject, message, true, encodeSubject);
	}
	
	/**
	 * Generates the file diff report and hands the finished report file to the view.
	 * The view is checked for an abort request while the folders are processed.
	 */
	public final void generateReport() throws IOException {
		File reportFile = TempFileManager.getInstance().createTempFile("fRpt", true, ".htm");
		PrintWriter out = new PrintWriter(reportFile);
		// The header path goes through the host's resolveResource before loading; a missing
		// resource means no header is written.
		InputStream in = this.getClass().getResourceAsStream(view.resolveResource("/resources/FileDiffReportHeader.htm"));
		if (in != null) {
			// Keywords delimited by ## are replaced, with ReportDate set to the current timestamp.
			String data = FileUtils2.readStream(in);
			Hashtable<String, String> tokens = new Hashtable<String, String> ();
			tokens.put("ReportDate", FileUtils2.getTimestamp());
			out.println(FileUtils2.replaceKeywords(data, tokens, "##"));
		}
		
		ReportSummary counts = new ReportSummary();
		
		// If the starting path is set, then process the files for that path only. Otherwise, process all the included objects
		// and plugin folders of the profile
		if (startingPath != null && startingPath.exists()) {
			try {
				writeFolderEntries(out, counts, profile, startingPath, topLevelFolderName, skipMatchedFiles);
			} catch (SyncException e) {
				counts.addError(e.getMessage());
			} catch (IOException e) {
				// UnknownHostException is a subtype of IOException, so it is tested inside that
				// handler to append the unknown-host suffix.
				if (e instanceof UnknownHostException) {
					counts.addError(e.getMessage() + " is an unknown host.");
				} else {
					counts.addError(e.getMessage());
				}
			}
			writeFooter(out, counts);
			out.close();
			view.onReportGenerated(reportFile);
			return;
		}
		// One try wraps both loops, so the first SyncException or IOException ends the whole scan.
		// Folders already written stay in the report, and the error is shown in the footer, which
		// is still written before the host is notified.
		try {
			List<BackupJob> objects = profile.getIncludedObjects();
			for (BackupJob aFolder : objects) {
				// Included folders that the profile itself marks as excluded are left out.
				if (!profile.isIncludedFileExcluded(aFolder)) {
					File f = new File(aFolder.getPath());
					writeFolderEntries(out, counts, profile, f, f.getAbsolutePath(), skipMatchedFiles);
				}
			}
			
			List<RestorePlugin> plugins = profile.getPlugins();
			for (RestorePlugin aPlugin : plugins) {
				File f = aPlugin.getFolder();
				BackupJob holder = aPlugin.buildHolder();
				if (holder != null && f != null) {
					// The plugin's job is added to the profile's included objects for the scan of
					// its folder and removed after it. Plugins that lack either a folder or a job
					// are skipped.
					profile.getIncludedObjects().add(holder);
					writeFolderEntries(out, counts, profile, f, f.getAbsolutePath(), skipMatchedFiles);
					profile.getIncludedObjects().remove(holder);
				}
			}
		} catch (SyncException e) {
			counts.addError(e.getMessage());
		} catch (IOException e) {
			if (e instanceof UnknownHostException) {
				counts.addError(e.getMessage() + " is an unknown host.");
			} else {
				counts.addError(e.getMessage());
			}
		}
		writeFooter(out, counts);
		out.close();
		view.onReportGenerated(reportFile);
	}
	
	/**
	 * Writes one table row per listed file of startingPath, then recurses into each subdirectory
	 * with the same server folder name. An abort seen on entry returns before any subfolder is
	 * visited, so an abort stops the walk at the next folder reached.
	 */
	private void writeFolderEntries (PrintWriter out, ReportSummary counts, ClientProfile profile, File startingPath, String topLevelFolderOnServer, boolean skipMatchedFiles) throws SyncException, IOException {
		// Check the user request to abort or not
		if (view.isAborted())
			return;
		
		// First display entry for the starting point
		if (!view.isAborted()) {
			// A folder that the filter selects gets no rows of its own, but its subfolders are
			// still visited below, because the recursion runs regardless.
			if (profile.isFileSelectedByFilter(startingPath, view.getSelectionFilter())) {
				Logger2.log(Logger2.DEBUG, "FileDiffReporter", "Skipping "+startingPath.toString());
			} else {
				view.displayStatus(Messages.getInstance().getFormatted("STS_PROCESSING", startingPath.getAbsolutePath()));
				List<FileStatusHolder> files = profile.fetchStatus(topLevelFolderOnServer, startingPath, view.getDiffFlags());
				if (files != null) {
					for (int j=0; j<files.size(); j++) {
						// Directory entries are passed over here, because subfolders are reached
						// through listFiles instead.
						if (!files.get(j).getLocalFile().isDirectory()) {
							if (profile.isFileSelectedByFilter(files.get(j).getLocalFile(), view.getSelectionFilter())) {
								Logger2.log(Logger2.DEBUG, "FileDiffReporter", "Skipping "+files.get(j).getLocalFile().toString());
								// An excluded file is skipped; the remaining files of the folder
								// are still listed.
								continue;
							}
							if (!FileNameUtil.isIgnoredFile(files.get(j).getLocalFile().getName())) {	
								// Skipped matched files are still counted, but not listed
								if (skipMatchedFiles && files.get(j).getStatus() == FileStatusHolder.FS_FILE_MATCHED) {
									counts.incrementMatched();
								} else {
									if (files.get(j).getStatus() == FileStatusHolder.FS_NEW_ON_CLIENT)
										counts.incrementNewOnClient();
									if (files.get(j).getStatus() == FileStatusHolder.FS_NEWER_ON_CLIENT)
										counts.incrementNotFoundOnClient();
									if (files.get(j).getStatus() == FileStatusHolder.FS_NEWER_ON_SERVER)
										counts.incrementNewerOnClient();
									if (files.get(j).getStatus() == FileStatusHolder.FS_NOT_FOUND_ON_CLIENT)
										counts.incrementNewerOnServer();
									if (files.get(j).getStatus() == FileStatusHolder.FS_SIZE_MISMATCHED)
										counts.incrementOther();
									if (files.get(j).getStatus() == FileStatusHolder.FS_FILE_MATCHED)
										counts.incrementMatched();
									
									String path = files.get(j).getLocalFile().getAbsolutePath();
									
									path = FileUtils2.shortenPath(path, null);
									// Each row holds the shortened local path, the HTML status
									// text, the local and remote sizes and the local and remote
									// modification dates.
									out.println("<tr>");
									out.println("\t<td>"+path+"</td>");
									out.println("\t<td>"+files.get(j).getStatusString4Html()+"</td>");
									out.println("\t<td>"+files.get(j).getLocalFileSize()+"</td>");
									out.println("\t<td>"+files.get(j).getRemoteFileSize()+"</td>");
									out.println("\t<td>"+files.get(j).getLocalFileLMD()+"</td>");
									out.println("\t<td>"+files.get(j).getRemoteFileLMD()+"</td>");
									out.println("</tr>");
								}
							}
						}
					}
				} else {
					// A null status list is logged and recorded as a server error for this folder;
					// its subfolders are still walked.
					Logger2.log(Logger2.ERROR, this, "Unable to run file-diff report.");
					counts.addError("Unable to get an appropriate response from the server. Folder: " + startingPath.getAbsolutePath());
				}
			}
		}
		
		// Now the sub folders, if any
		File children[] = startingPath.listFiles();
		// listFiles returns null when the path is not a readable directory, and that case is
		// recorded as an access error.
		if (children != null) {
			for (int i=0; i<children.length; i++) {
				if (children[i].isDirectory())
					writeFolderEntries(out, counts, profile, children[i], topLevelFolderOnServer, skipMatchedFiles);
			}
		} else {
			counts.addError("Unable to access files/folders in " + startingPath.getAbsolutePath()); 
		}
	}
	
	/**
	 * Writes the footer
	 */
	private void writeFooter (PrintWriter out, ReportSummary counts) throws IOException {
		// Fills the footer template's ##-delimited tokens with the summary totals; a missing
		// footer resource writes nothing.
		InputStream in = this.getClass().getResourceAsStream(view.resolveResource("/resources/FileDiffReportFooter.htm"));
		// Groups digits in thousands: 1234567 becomes 1,234,567 and 0 stays 0.
		DecimalFormat f = new DecimalFormat("###,###,###,###,###,###");
		if (in != null) {
			String data = FileUtils2.readStream(in);
			Hashtable<String, String> tokens = new Hashtable<String, String> ();
			tokens.put("NewOnClient", f.format(counts.getNewOnClient()));
			tokens.put("NotFoundOnClient", f.format(counts.getNotFoundOnClient()));
			tokens.put("NewerOnClient", f.format(counts.getNewerOnClient()));
			tokens.put("NewerOnServer", f.format(counts.getNewerOnServer()));
			tokens.put("MatchedFiles", f.format(counts.getMatched()));
			tokens.put("GrandTotal", f.format(counts.getGrandTotal()));
			// With no errors the token becomes a single space, so the placeholder is still
			// replaced; otherwise the collected messages go inside an error block.
			if (counts.getErrorMessage() != null && counts.getErrorMessage().length() > 0)
				tokens.put("ErrorMessage", "<div class='errorMessage'><b>ERROR(S):</b><ul> " + counts.getErrorMessage() + "</ul></div>");
			else
				tokens.put("ErrorMessage", " ");
			out.println(FileUtils2.replaceKeywords(data, tokens, "##"));
		}
	}	
}
