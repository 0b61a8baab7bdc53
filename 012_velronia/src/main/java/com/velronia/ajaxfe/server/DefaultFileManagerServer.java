/*
 * Implements the file manager server contract against the local file system. Each request names a
 * mounting point id and a relative path, which getAbsolutePathFromMountingPoint and getFilePath
 * turn into a File under a fixed root. Most operations first call validateSession, then reject
 * names through isFileNameKosher and check read or write rights with checkForAccess, which
 * consults getMountingPoints. State shared between requests lives in the HTTP session: cutOrCopy
 * stores a CopyFileHolder as the remote clipboard that paste later reads, and getFiles records the
 * last listed folder. Results are message strings, where null or "" often means success, and
 * several methods return fixed values without touching the file system.
 */
package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PasteOptionsForOneFile;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.ajaxfe.client.VersionedFile;
import com.velronia.ajaxfe.contract.FileManagerServer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.UploadProgress;
import com.velronia.commons.fileupload.UploadProgressRegistry;
import com.velronia.commons.util.ExtensionFilenameFilter;
import com.velronia.commons.util.FileHelper;
import com.velronia.commons.util.FilenameFilterFactory;
import com.velronia.commons.util.FormatUtil;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultFileManagerServer implements FileManagerServer {

	/**
	 * Session attribute key under which getFiles stores the absolute path of the last folder it
	 * listed successfully.
	 */
	public final static String	SV_CURRENT_PATH						= "CurrentPathValue";
	/**
	 * Session attribute key for the mounting point of that same listing; it is set together with
	 * SV_CURRENT_PATH.
	 */
	public final static String	SV_CURRENT_MOUNTING_POINT			= "CurrentMountingPoint";
	/**
	 * A zip name starting with this prefix marks an archive built for download. zipFiles then
	 * needs only read access, strips the prefix and writes the archive into the temp folder under
	 * a session-specific name.
	 */
	public static final String	TEMP_ZIP_FILE_PREFIX				= "SynaManTmpZipFileSuffix_";
	/**
	 * unzipFiles puts this in front of its failure messages, so callers can tell them from its
	 * success messages, which carry no prefix.
	 */
	public static final String	ERROR_PREFIX						= "ERROR: ";
	/**
	 * Session attribute key for the CopyFileHolder written by cutOrCopy and read by paste. A later
	 * cutOrCopy that finds at least one file replaces it.
	 */
	public static final String	SV_REMOTE_CLIPBOARD					= "RemoteClipboard";

	/**
	 * Asks the upload registry to abort this session's upload of the named file, then runs a
	 * PartialUploadCleaner for the target folder on a new thread, so the request returns without
	 * waiting for that work.
	 */
	@Override
	@SuppressWarnings("unused")
	public void abortUpload (HttpServletRequest req, String mountingPoint, String path, String name) {
		// The session id is the key the upload registry tracks uploads under, the same key
		// getUploadingFileStatus uses.
		String id = req.getSession ().getId ();
		UploadProgressRegistry.getInstance ().abortUpload (id, name);

		File current = getFilePath (req, mountingPoint, path);
		PartialUploadCleaner cleaner = new PartialUploadCleaner (this, current);
		new Thread (cleaner).start ();
	}

	/**
	 * Checks if the current user has access to perform a read or a write operation.<br>
	 * 
	 * @param forRead If true, checks for read access, otherwise for write access
	 * @return true if permitted, false otherwise.
	 */
	protected boolean checkForAccess (javax.servlet.http.HttpServletRequest req, String mountingPoint, boolean forRead) {
	    // A null mounting point matches no entry, so access is denied.
	    if (mountingPoint == null) return false;

	    // Requests carry the id form with a trailing "$", such as "Data$". One trailing "$" is
	    // removed so the value can be compared with the friendly name "Data".
	    if (mountingPoint.endsWith("$"))
	        mountingPoint = mountingPoint.substring(0, mountingPoint.length() - 1);

	    MountingPoint mp[] = null;
		try {
			mp = getMountingPoints (req);
			if (mp == null) return false;
			// The first mounting point whose friendly name matches decides the result. If it lacks
			// the requested permission, the method returns false at once instead of checking later
			// entries.
			for (int i = 0; i < mp.length; i++) {
				if (mp[i].getFriendlyName ().equals (mountingPoint)) {
					if (forRead && mp[i].isReadAllowed ()) return true;
					if (! forRead && mp[i].isWriteAllowed ()) return true;
					return false;
				}
			}
		} catch (AFEException e) {
		}
		return false;
	}

	/**
	 * @param files Must be the simple name of a file and not the path. The path must be specified separately (and can be empty for the top folder)
	 */
	@Override
	public String cutOrCopy (boolean forCopy, HttpServletRequest req, String mountingPoint, String path, String[] files) {

		// Copy needs read access only. Cut also needs write access, because paste deletes the
		// sources of a cut after copying them.
		validateSession (req);
		String errMsg = "You are not authorized for perform this operation";
		if (! checkForAccess (req, mountingPoint, true)) return errMsg;
		if (! forCopy && ! checkForAccess (req, mountingPoint, false)) return errMsg;

		// All names are checked before any file is touched. A single rejected name fails the whole
		// request with the generic message.
		if (! isFileNameKosher (req, path)) return errMsg;
		if (! isFileNameKosher (req, mountingPoint)) return errMsg;
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (! isFileNameKosher (req, files[i])) return errMsg;
			}
		}

		// This check comes after the name checks, so an empty selection is reported only when the
		// path and mounting point pass.
		if (files == null || files.length == 0) {
			String msg = "No files selected. Cannot copy.";
			return msg;
		}

		StringBuffer returnMsg = new StringBuffer ();

		// The folder path is built once. The trailing separator added below is needed because each
		// file name is appended by string concatenation.
		String cwd = getFilePath (req, mountingPoint, path).getAbsolutePath ();
		CopyFileHolder holder = new CopyFileHolder (forCopy);

		if (! cwd.endsWith (FormatUtil.FILE_SEPARATOR)) cwd = cwd + FormatUtil.FILE_SEPARATOR;

		// Missing names are collected into the reply, but the names that exist still go on the
		// clipboard, so a partly valid selection still replaces the clipboard.
		for (int i = 0; i < files.length; i++) {
			File f = new File (cwd + files[i]);
			if (f.exists ())
				holder.addASourceFile (f);
			else
				returnMsg.append (files[i]).append (" file not found.\r\n");
		}

		// The clipboard is replaced only when at least one source exists. Otherwise the previous
		// clipboard stays as it was.
		if (holder.getSourceFileNames ().size () > 0) req.getSession ().setAttribute (SV_REMOTE_CLIPBOARD, holder);

		// Any missing file makes the reply the list of missing names, logged as activity 14. A
		// single found file returns the singular message without logging. With three files all
		// present, the reply is "3 file(s) have been successfully copied…", logged as activity 6
		// for a copy or 8 for a cut.
		if (returnMsg.length () > 0) {
			ActivityLogger.getInstance ().log (req, 14, returnMsg.toString ());
			return returnMsg.toString ();
		} else if (files.length == 1) {
			String method = "1 file has been copied to the remote clipboard";
			return method;
		} else {
			if (forCopy) {
				ActivityLogger.getInstance ().log (req, 6, holder.toString ());
			} else {
				ActivityLogger.getInstance ().log (req, 8, holder.toString ());
			}

			return files.length + " file(s) have been successfully copied to the remote clipboard";
		}

	}

	/**
	 * The class keeps no resources or instance state, so there is nothing to release.
	 */
	@Override
	public void decommission () {

	}

	/**
	 * @param files Must be the simple name of a file and not the path. The path must be specified separately (and can be empty for the top folder)
	 */
	@Override
	public String deleteFile (HttpServletRequest request, String mountingPoint, String path, String[] files) {

		// Deleting needs write access only. Read access is not checked separately.
		validateSession (request);
		String errMsg = "You are not authorized for perform this operation";
		if (! checkForAccess (request, mountingPoint, false)) return errMsg;

		if (! isFileNameKosher (request, path)) return errMsg;
		if (! isFileNameKosher (request, mountingPoint)) return errMsg;
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (! isFileNameKosher (request, files[i])) return errMsg;
			}
		}

		if (files == null || files.length == 0) {
			String msg = "No files were selected. Did not delete anything.";
			return msg;
		}

		// Every file is attempted even after one fails, so a request can delete some files and
		// report the rest. failCount only counts those failures.
		int failCount = 0;
		int taskCount = files.length;
		for (int i = 0; i < taskCount; i++) {
			// Each simple name is resolved against the folder from getFilePath, which is
			// recomputed for every entry.
			File f = new File (getFilePath (request, mountingPoint, path), files[i]);

			LoggingFW.log (10000, this,  "Deleting " + f.getAbsolutePath ());

			// Folders are removed through FormatUtil.deleteFolder. Plain files use File.delete,
			// which returns false instead of throwing when it fails.
			if (f.isDirectory ()) {
				if (! FormatUtil.deleteFolder (f)) {
					failCount++;
				}
			} else {
				if (! f.delete ()) failCount++;
			}
		}

		// Returns null only when every deletion succeeded, and only then logs activity 4. For
		// example, 2 failures out of 5 give "Unable to delete 2 files out of 5. " followed by this
		// hint.
		String msg = "This could happen if the file is being used by some other process.";
		if (failCount == 1)
			return "Unable to delete 1 file." + msg;
		else if (failCount > 1)
			return "Unable to delete " + failCount + " files out of " + taskCount + ". " + msg;
		else {
			String method = FormatUtil.join (files, ",");
			ActivityLogger.getInstance ().log (request, 4, FormatUtil.join (files, ","));
			return null;
		}
	}

	/**
	 * Accepts every answer: the index is never read, and the reply is always "OK".
	 */
	@SuppressWarnings("unused")
	@Override
	public String downloadPreReqAnswer (HttpServletRequest request, String mountingPoint, int index) {
		return "OK";
	}

	/**
	 * Returns the same question for every request. getConfigParameters turns on asking a question
	 * before downloads.
	 */
	@SuppressWarnings({ "unused" })
	@Override
	public String downloadPreReqQuestion (HttpServletRequest request, String mountingPoint, String path, String[] files) {
		return "What is your name?";
	}

	/**
	 * Only a file named "WithANote.txt", in any letter case, has a note. Every other name, and
	 * null, returns null.
	 */
	@Override
	@SuppressWarnings("unused")
	public FileNoteHolder fetchFileNote (HttpServletRequest request, String mountingPoint, String path, String file, boolean forEditor) {
		if (file == null || ! file.equalsIgnoreCase ("WithANote.txt")) return null;

		FileNoteHolder note = new FileNoteHolder ();
		String s = "<h3>What's up dude</h3>I am feeling very energetic today. Have to see how these notes come out.<br>What's up<br><div>Another one</div><h1>Hello World</h1>One<p>Two<br>Three<br>Go...";
		note.setNote (s);

		// You should return the right person in the author field.
		note.setAuthor ("Sample developer");

		// The creation time is set one day back: 86,400 seconds × 1000 = 86,400,000 ms before now.
		// The last-modified time is set to the current time.
		long now = System.currentTimeMillis ();
		note.setCreatedOn (now - (long) 86400 * 1000);
		// The note text contains HTML tags, so it is flagged as HTML for the client to render.
		note.setHTML (true);
		note.setLastModifiedOn (System.currentTimeMillis ());

		return note;
	}

	/**
	 * A file name starting with an uppercase "W" gets ten version entries and the encrypted flag;
	 * any other name gets three. The first three entries are filled for both cases, and the last
	 * seven only for "W" names. A null fileName throws NullPointerException at startsWith.
	 */
	@Override
	public FileVersionHolder fetchFileVersions (HttpServletRequest request, String mountingPoint, String path, String fileName) {
		FileVersionHolder holder = new FileVersionHolder ();
		holder.setFileName (fileName);

		VersionedFile vf[];
		if (fileName.startsWith ("W")) {
			holder.setTotalFiles (10);
			vf = new VersionedFile[10];
			holder.setEncrypted (true);

		} else {
			holder.setTotalFiles (3);
			vf = new VersionedFile[3];

		}

		vf[0] = new VersionedFile (Integer.MAX_VALUE, "01/25/2015 11:32 PM", "10,984,322,332 bytes");
		vf[1] = new VersionedFile (15, "01/24/2015 11:24 PM", "12,232,322,332 bytes");
		vf[2] = new VersionedFile (14, "01/23/2015 11:05 PM", "12,395,322,332 bytes");

		if (fileName.startsWith ("W")) {
			vf[3] = new VersionedFile (13, "01/22/2015 11:32 PM", "322,332 bytes");
			vf[4] = new VersionedFile (12, "01/21/2015 11:32 PM", "322,332 bytes");
			vf[5] = new VersionedFile (11, "01/20/2015 11:32 PM", "322,332 bytes");
			vf[6] = new VersionedFile (10, "01/19/2015 11:32 PM", "322,332 bytes");
			vf[7] = new VersionedFile (9, "01/18/2015 11:32 PM", "322,332 bytes");
			vf[8] = new VersionedFile (8, "01/17/2015 11:32 PM", "322,332 bytes");
			vf[9] = new VersionedFile (7, "01/16/2015 11:32 PM", "322,332 bytes");
		}

		holder.setFiles (vf);
		return holder;
	}

	/**
	 * The reply is built only from emailTo and expireDays; the other arguments are not read. The
	 * text goes back to the client as HTML.
	 */
	@SuppressWarnings("unused")
	@Override
	public String generatePublicLink (HttpServletRequest req, String mountingPoint, String path, String files[], boolean regenerate, int expireDays, boolean sendEmail, String emailFrom, String emailTo, String password, String securityQnA, String dateFormat, String timeZone, boolean emailCCed) {
		// Simulate a time consuming task
		try { Thread.sleep (5000); } catch (InterruptedException e) {}

		String fullUrl = "http://myhome.example:6060/app?operation=dn&dsa=322323232322322232323232";

		return "An email containing a public link has been sent to " + emailTo + " and will expire in " + expireDays + " days. The actual link is:<br><br><a href=\""
		        + fullUrl + "\">" + fullUrl + "</a>";
	}

	/**
	 * Chooses a root by matching the start of the mounting point id, including its "$".
	 * getCanonicalFile resolves "." and ".." parts. An unknown id, or an IOException while
	 * resolving, yields the relative folder "InvalidPathSpecified/", which resolves against the
	 * process working directory. A null mountingPoint throws NullPointerException.
	 */
	protected File getAbsolutePathFromMountingPoint (HttpServletRequest request, String mountingPoint) {
		try {

		    if (mountingPoint.startsWith ("For & Exports$"))
		        return new File ("c:/tutorial/Export").getCanonicalFile ();
		    else if (mountingPoint.startsWith ("Data$"))
		        return new File ("f:/data/").getCanonicalFile ();
		    else if (mountingPoint.startsWith ("JDK$"))
		        return new File ("c:/jdk1.2.1/").getCanonicalFile ();
		} catch (IOException e) {
			// Ignore the exception
		}

	    return new File ("InvalidPathSpecified/");
	}

	/**
	 * Returns null when path or mountingPoint is rejected. Otherwise it joins root, path and
	 * fileName with File constructors, which insert separators, unlike the string concatenation in
	 * getFilePath.
	 */
	public File getAbsolutePathFromMountingPointAndPath (HttpServletRequest request, String mountingPoint, String path, String fileName) {
		if (!isFileNameKosher (request, path)) return null;
		if (!isFileNameKosher (request, mountingPoint)) return null;

		File mp = getAbsolutePathFromMountingPoint (request, mountingPoint);
		File p = new File (mp, path);
		return new File (p, fileName);
	}

	/**
	 * @return An object containing the configuration data
	 */
	@Override
	@SuppressWarnings({ "unused" })
	public ConfigParamHolder getConfigParameters (HttpServletRequest req, HttpServletResponse resp) {

		// A new holder is built on every call. The flags turn on file notes, drag-and-drop upload,
		// and the question that downloadPreReqQuestion supplies before downloads.
		ConfigParamHolder chp = new ConfigParamHolder ();
		chp.setUploadUrl ("/app?operation=up");
		chp.setDownloadUrl ("http://localhost:6060/app?operation=dn&fn=");
		chp.setPreviewUrl ("http://localhost/app?operation=dn&fn=");

		chp.setDefaultSubjectUpload ("Upload files using this link");
		chp.setDefaultSubjectDownload ("Download files using this link");

		String usageTip = "<h1>Usage Tip</h1>" + "<ul><li>Go home</li>" + "<li>Don't work hard</li>" + "<li>Sleep tight</li></ul>";
		chp.setUsageTip (usageTip);

		chp.setAllowFileNote (true);
		chp.setAllowDragDropUpload (true);
		chp.setQuestionBeforeDownload (true);

		return chp;
	}

	/**
	 * File.lastModified returns 0 for a missing file, so such a file is formatted as time zero.
	 */
	protected String getFileDate (File file) {
		long time = file.lastModified ();
		return FormatUtil.formatDate (time);
	}

	/**
	 * Takes the text after the last dot and lowercases it. For example, "Report.TAR.GZ" gives
	 * "gz", ".profile" gives "profile", and "name." or "README" give "".
	 */
	protected String getFileExtension (File file) {
		String fileName = file.getName ();
		int index = fileName.lastIndexOf ('.');
		if (index == -1) return "";
		String rc = fileName.substring (index + 1);
		return rc.toLowerCase ();
	}

	/**
	 * A non-empty wildcard is turned into a filter by the factory, with mode 3. A null or empty
	 * wildcard returns null, which makes getFiles list every entry.
	 */
	@SuppressWarnings("unused")
	protected FilenameFilter getFileFilter (HttpServletRequest req, String mountingPoint, String path, File dir, String filter) {
		if (filter != null && filter.length () > 0) {

			FilenameFilterFactory factory = new FilenameFilterFactory ();
			return factory.createFilter (filter, 3);
		}
		return null;
	}

	/**
	 * @return It is our job to create the path. If we don't create or return a valid path then an invalid path will be used and this will
	 *         cause an exception when the string is passed to the IO classes.
	 */
	protected File getFilePath (HttpServletRequest req, String mountingPoint, String path) {
		// An empty path means the root of the mounting point itself.
		if (path == null || path.isEmpty ()) return getAbsolutePathFromMountingPoint (req, mountingPoint);

		// A rejected path, or a rejected combined path below, becomes the relative file
		// "SomeInvalidFile.invalidFile". The later exists and isDirectory checks are made on that
		// file instead.
		if (! isFileNameKosher (req, path)) return new File ("SomeInvalidFile.invalidFile");

		// The path is joined to the root by plain string concatenation, so it must start with a
		// separator. For example, root "f:\data" and "/reports" give "f:\data/reports". verifyPath
		// adds the leading "/" for this reason.
		File f = new File (getAbsolutePathFromMountingPoint (req, mountingPoint) + path);

		if (! isFileNameKosher (req, f.getPath ())) return new File ("SomeInvalidFile.invalidFile");
		return f;
	}

	@Override
	@SuppressWarnings({ "unused" })
	public FileHolder[] getFiles (HttpServletRequest req, String mountingPoint, String path, String wildCard) {

		validateSession (req);

		// Calls FormatUtil.isSafePath directly instead of isFileNameKosher, so a "$" in the path
		// is not replaced before the check.
		if (! FormatUtil.isSafePath (path)) return null;
		if (! checkForAccess (req, mountingPoint, true)) return null;

		long start = System.currentTimeMillis ();

		File f = getFilePath (req, mountingPoint, path);

		if (! FormatUtil.isSafePath (f.getPath ())) return null;

		// A missing path, or a path that is not a folder, is logged and falls through to return
		// null.
		if (f.exists () && f.isDirectory ()) {
			LoggingFW.log (10000, this,  "Adding Folder: " + f.getAbsolutePath ());

			File[] files;
			FilenameFilter filter = getFileFilter (req, mountingPoint, path, f, wildCard);
			if (filter != null)
				files = f.listFiles (filter);
			else
				files = f.listFiles ();

			// File.listFiles returns null on an I/O error, which is passed on as null rather than
			// an empty array.
			if (files == null) return null;

			List<FileHolder> list = new ArrayList<FileHolder> (files.length);

			// The subfolder setting is read once per listing. Plain files are always listed, and
			// folders only when includeSubFolders returns true.
			boolean includeSubFolders = includeSubFolders (req, mountingPoint);
			for (int i = 0; i < files.length; i++) {

				boolean isDirectory = files[i].isDirectory ();

				if ((isDirectory && includeSubFolders) || (! isDirectory)) {
					FileHolder fh = new FileHolder ();

					fh.setName (files[i].getName ());

					fh.setFileType (getFileType (files[i]));
					fh.setImagePath (getImagePath (files[i]));

					fh.setModifiedDate (getFileDate (files[i]));
					fh.setPath (path);
					fh.setDirectory (isDirectory);

					// Folders have no meaningful size, so they get "N/A" and 0 bytes, which keeps
					// them separate from real zero-byte files.
					if (isDirectory) {
						fh.setSize ("N/A");
						fh.setSizeInBytes (0);
					} else {
						fh.setSize (getFileSize (files[i]));
						fh.setSizeInBytes (files[i].length ());
					}

					list.add (fh);

				}
			}

			// The order comes from FileHolder's own comparison, which Collections.sort requires it
			// to provide.
			Collections.sort (list);

			long stop = System.currentTimeMillis ();
			LoggingFW.log (10000, this,  "It took " + FormatUtil.formatDuration (stop - start) + " to fetch " + list.size () + " files for " + f.getPath ());

			// The session records the folder and mounting point only after a listing succeeds,
			// then activity 3 is logged.
			req.getSession ().setAttribute (SV_CURRENT_PATH, f.getAbsolutePath ());
			req.getSession ().setAttribute (SV_CURRENT_MOUNTING_POINT, mountingPoint);

			// Capture activity for listing files
			ActivityLogger.getInstance ().log (req, 3, f.getPath ());

			return list.toArray (new FileHolder[0]);
		} else {
			LoggingFW.log (30000, this, "No file found at: " + path);
		}

		// Reached only when the folder was missing or not a directory.
		long stop = System.currentTimeMillis ();
		LoggingFW.log (10000, this,  "It took " + FormatUtil.formatDuration (stop - start) + " to fetch 0 files");

		return null;

	}

	protected String getFileSize (File file) {
		long size = file.length ();
		return FormatUtil.formatSize (size);
	}

	protected String getFileType (File file) {
		// Folders give "Folder", names without an extension give "Unknown", and anything else
		// gives the extension followed by " file", such as "pdf file".
		if (file.isDirectory ()) return "Folder";
		String ext = getFileExtension (file);
		if (ext.isEmpty ()) return "Unknown";
		return ext + " file";
	}

	/**
	 * @return Null if failed to get the folder tree. Otherwise, it return folders directly under path passed an argument.
	 */
	@SuppressWarnings("unused")
	@Override
	public FolderHolder[] getFolders (HttpServletRequest req, String mountingPoint, String path) {

		// Returns only the names of the immediate subfolders, sorted, with no other details filled
		// in.
		validateSession (req);
		if (! isFileNameKosher (req, path)) return null;
		if (! isFileNameKosher (req, mountingPoint)) return null;

		File f = getFilePath (req, mountingPoint, path);
		// The combined folder path is checked again after joining, as getFilePath already does,
		// before anything is listed.
		if (! isFileNameKosher (req, f.getPath ())) {
			return null;
		}

		if (f.exists () && f.isDirectory ()) {
			LoggingFW.log (10000, this, "Adding Folder: " + f.getAbsolutePath ());

			// The anonymous filter keeps directories only, so plain files never appear in the
			// folder tree.
			File[] files = f.listFiles (new FileFilter () {
				@Override
				public boolean accept (File pathname) {
					return pathname.isDirectory ();
				}
			});

			if (files == null) return null;

			List<FolderHolder> list = new ArrayList<FolderHolder> (files.length);

			for (int i = 0; i < files.length; i++) {
				FolderHolder fh = new FolderHolder ();
				fh.setName (files[i].getName ());
				list.add (fh);
			}

			Collections.sort (list);

			ActivityLogger.getInstance ().log (req, 15, f.getPath ());

			return list.toArray (new FolderHolder[0]);
		} else {
			// A missing folder is recorded both as activity 14 and in the log, and null is
			// returned.
			ActivityLogger.getInstance ().log (req, 14, "Requested folder was not found: " + f.getPath ());
			LoggingFW.log (30000, this, "No file found at: " + path);
		}
		return null;
	}

	protected String getImagePath (File file) {
		// Folders always use the fixed folder icon. Other files look for
		// "war/images/icons/<ext>.png" relative to the working directory; for example, "Notes.TXT"
		// checks "txt.png". A file without an extension looks for ".png". If no matching icon
		// exists, the generic icon is used.
		if (file.isDirectory ()) return "images/folder.gif";

		String ext = getFileExtension (file).toLowerCase ();
		File imageFile = new File ("war/images/icons/" + ext + ".png");
		if (imageFile.exists ()) return "images/icons/" + imageFile.getName ();

		return "images/icons/generic.png";
	}

	// Note: You do not have to create MountingPoint object every time. You can create an array of MountingPoint objects and return the
	// same array every time.
	@Override
	public MountingPoint[] getMountingPoints (HttpServletRequest req) {

		// Builds a new array of three entries on every call, and checkForAccess calls this for
		// every access check. The ids ending in "$" are the prefixes
		// getAbsolutePathFromMountingPoint matches, and the friendly names are what checkForAccess
		// compares against.
		validateSession (req);

		MountingPoint mp [] = new MountingPoint[3];
		mp[0] = new MountingPoint ("For & Exports", "For & Exports$", true, true);
		mp[1] = new MountingPoint ("Data", "Data$", false, true);
		mp[2] = new MountingPoint ("JDK", "JDK$", true, false);
		return mp;
	}

	/**
	 * @param original
	 * @return The original file if it does not exist, otherwise a "Copy of" file that does not exist yet, or null if none was found
	 */
	private static File findAvailableCopy (File original) {
		// Tries "Copy of X" first, then "Copy (2) of X" up to "Copy (100) of X". That is 100
		// candidates in the same folder, and the first one that does not exist is returned. When
		// all 100 exist, the result is null.
		if (! original.exists ()) return original;

		File copy = new File (original.getParent (), original.getName ());
		for (int count = 0; count < 100; count++) {
			String prefix = (count == 0) ? "Copy of " : "Copy (" + (count + 1) + ") of ";
			copy = new File (original.getParent (), prefix + original.getName ());
			if (! copy.exists ()) return copy;
		}
		return null;
	}

	/**
	 * By default the files stay where they are, so zipFiles sees no change of folder and clears
	 * nothing. An override that returns a different folder makes zipFiles archive from that folder
	 * and clear it afterwards.
	 */
	protected File getPathAfterPreparation (HttpServletRequest req, String mountingPoint, File parent, String[] file) {
		return parent;
	}

	/**
	 * "temp" is relative to the working directory and is created, with any missing parents, on
	 * first use.
	 */
	protected File getTempFilePathForZippedFiles () {
		File t = new File ("temp");
		if (! t.exists ()) t.mkdirs ();
		return t;
	}

	@Override
	public UploadingFileStatus getUploadingFileStatus (HttpServletRequest req) {
		// Progress is looked up under the session id that the upload registry keys uploads by.
		String id = req.getSession ().getId ();

		UploadingFileStatus status = new UploadingFileStatus ();

		UploadProgress info = UploadProgressRegistry.getInstance ().getProgress (id);

		// If status is not available then simply return an empty file status
		if (info == null) {
			status.setApproximateSize ("Transfer completed");
			status.setFileName ("");
			status.setPercentDone (0);
			status.setPercentDoneString ("0%");
			status.setTransferredSoFar ("0");
			status.setTimeElapsed ("");
			status.setTimeRemaining ("");
			status.setSpeed ("N/A");

			return status;
		}

		// Sizes are formatted with FormatUtil.formatSize and the percentage with formatPercent.
		// Elapsed time, remaining time and speed are passed through from the registry as they are.
		double percentDone = info.getPercentDone ();

		status.setApproximateSize (FormatUtil.formatSize (info.getApproximateSize ()));
		status.setFileName (info.getFileName ());
		status.setPercentDone (percentDone);
		status.setPercentDoneString (FormatUtil.formatPercent (percentDone));
		status.setTransferredSoFar (FormatUtil.formatSize (info.getTransferredSoFar ()));
		status.setTimeElapsed (info.getTimeElapsed ());
		status.setTimeRemaining (info.getTimeRemaining ());
		status.setSpeed (info.getSpeed ());

		return status;
	}

	/**
	 * zipFiles calls this for download archives before building the zip; it does nothing here.
	 */
	@SuppressWarnings("unused")
	protected void handleMultipleFilesDownload (HttpServletRequest req, String mountingPoint, String path, String[] fileList) {

	}

	/**
	 * Returning true lets getFiles list folders and lets newFolder create them.
	 */
	protected boolean includeSubFolders (HttpServletRequest req, String mountingPoint) {
		return true;
	}

	/**
	 * A null name is accepted, so callers that need a value must check for null themselves.
	 */
	protected boolean isFileNameKosher (HttpServletRequest req, String path) {
		if (path == null) return true;

		// Only the first "$" is replaced with "/", turning a mounting point id into a path-like
		// string. For example, "Data$/reports" becomes "Data//reports" before
		// FormatUtil.isSafePath decides.
		int index = path.indexOf ('$');
		if (index >= 0) {
			char[] ca = path.toCharArray ();
			ca[index] = '/';
			path = new String (ca);
		}

		return FormatUtil.isSafePath (path);
	}

	@Override
	@SuppressWarnings("unused")
	public String newFolder (HttpServletRequest request, String mountingPoint, String path, String folName) {
		// Checks run in this order: path and mounting point names, the subfolder setting, write
		// access, that the parent folder exists, and then the new folder name. The first failure
		// decides the reply.
		validateSession (request);

		String errMsg = "You are not authorized for perform this operation";

		if (! isFileNameKosher (request, path)) return errMsg;
		if (! isFileNameKosher (request, mountingPoint)) return errMsg;

		// Plus: You may want to place another check if a user is permitted to create folders.

		if (! includeSubFolders (request, mountingPoint)) return "Creating sub-folders is not authorized";

		if (! checkForAccess (request, mountingPoint, false)) return errMsg;

		File f = getFilePath (request, mountingPoint, path);
		if (! f.exists ()) {
			ActivityLogger.getInstance ().log (request, 14, "Request received for new folder creation but failed: " + f.getPath ());
			return "Incorrect path specified. Could not create a folder";
		}

		if (! isFileNameKosher (request, folName)) {
			ActivityLogger.getInstance ().log (request, 14, "Request received for new folder creation but failed: " + f.getPath ());
			return "Could not create specified folder";
		}

		// mkdirs also creates any missing intermediate folders named in folName. It returns false
		// when the folder already exists, so an existing name is reported as a failure.
		File target = new File (f, folName);

		// Create folder
		LoggingFW.log (10000, this, "Creating " + target.getAbsolutePath () + " folder.");
		if (! target.mkdirs ()) {
			ActivityLogger.getInstance ().log (request, 14, "Request received for new folder creation but failed: " + f.getPath ());
			return "Could not create specified folder.";
		}

		// Success returns null after logging activity 16 with the parent folder's path.
		ActivityLogger.getInstance ().log (request, 16, f.getPath ());

		return null;

	}

	@SuppressWarnings("unused")
	@Override
	public PasteOptions paste (HttpServletRequest req, String mountingPoint, String path, PasteOptions pdh) {

		// Every rejection returns a new PasteOptions with file state 3 and a message, instead of
		// changing the one the client sent.
		validateSession (req);
		String errMsg = "You are not authorized for perform this operation";

		if (!isFileNameKosher(req, path)) {
			PasteOptions o = new PasteOptions();
			o.setFileState(3);
			o.setMessageFromServer(errMsg);
			return o;
		}
		if (!isFileNameKosher (req, mountingPoint)) {
			PasteOptions o = new PasteOptions ();
			o.setFileState (3);
			o.setMessageFromServer (errMsg);
			return o;
		}

		if (! checkForAccess (req, mountingPoint, false)) {
			PasteOptions o = new PasteOptions ();
			o.setFileState (3);
			o.setMessageFromServer (errMsg);
			return o;
		}

		// Copy the files in the clipboard to the destination folder
		CopyFileHolder cfh = (CopyFileHolder) req.getSession ().getAttribute (SV_REMOTE_CLIPBOARD);
		// No clipboard means nothing was cut or copied in this session, or the earlier cutOrCopy
		// found none of its files.
		if (cfh == null) {
			PasteOptions o = new PasteOptions ();
			o.setFileState (3);
			o.setMessageFromServer ("Clipboard is empty. Nothing to paste. You must copy or cut a file/folder before pasting.");
			return o;
		}

		// If the client did not send paste options in the request then populate them here from the clipboard
		if (pdh == null) {
			// Without client options, one entry is created per clipboard source, named by its
			// simple name with the default action, so pasteFiles finds an entry for every source.
			pdh = new PasteOptions ();

			List<File> fileNames = cfh.getSourceFileNames ();
			PasteOptionsForOneFile pa[] = new PasteOptionsForOneFile[fileNames.size ()];
			for (int i = 0; i < fileNames.size (); i++) {
				PasteOptionsForOneFile option = new PasteOptionsForOneFile ();
				option.setFileName (fileNames.get (i).getName ());
				pa[i] = option;
			}
			pdh.setFiles (pa);

			pasteFiles (pdh, cfh, getFilePath (req, mountingPoint, path));

			// The clipboard stays in the session after pasting, so the same clipboard can be
			// pasted again.
			ActivityLogger.getInstance ().log (req, 7, cfh.toString ());

			return pdh;
		} else {
			pasteFiles (pdh, cfh, getFilePath (req, mountingPoint, path));
			ActivityLogger.getInstance ().log (req, 7, cfh.toString ());
			return pdh;
		}

	}

	/**
	 * File states used here: 0 is the first pass, 2 asks the user, 1 is done, and 3 halts.
	 * Per-file actions: 2 replaces, 3 copies, 4 marks the file done, and 0 means unchanged. A
	 * target that already exists on the first pass sets state 2, and the client then sends the
	 * options again with chosen actions.
	 */
	private void pasteFiles (PasteOptions pdh, CopyFileHolder cfh, File destinationRoot) {
		// Now copy each file. If we see that a file being copied to a folder already exist then ask user for the action to take.
		List<File> fileNames = cfh.getSourceFileNames ();
		// The incoming state is read once, so later branches still see the first-pass value even
		// after the loop has set state 2.
		int fileState = pdh.getFileState ();

		for (int i = 0; i < fileNames.size (); i++) {
			// The target uses the source's simple name under the destination folder. Options are
			// looked up by that same name, so two sources with the same simple name share one
			// entry.
			File target = new File (destinationRoot.getAbsolutePath () + FormatUtil.FILE_SEPARATOR + fileNames.get (i).getName ());
			PasteOptionsForOneFile options = pdh.getFile (fileNames.get (i).getName ());

			// A missing entry halts the loop. Files already pasted earlier in the loop stay in
			// place.
			if (options == null) {
				LoggingFW.log (40000, this, "Options for a file is missing from the client. Have to return an error.");
				pdh.appendMessageFromServer ("Internal error occurred. Could not paste one or more files.");
				pdh.setFileState (3); // Halt further processing
				break; // Break out of the for loop
			}

			// Just copy the file if the destination file does not exist
			if (! target.exists ()) {
				// A target that does not exist is copied whatever the file state. For a cut, the
				// source is deleted only after its copy returned without an exception.
				try {
					// Copy the file
					LoggingFW.log (10000, this, "Pass 1 - File does not exist");
					if (fileNames.get (i).isDirectory ()) {
						FormatUtil.copyFolder (fileNames.get (i), target, null, true);
						options.setAction (4);
					} else {
						FormatUtil.copyFile (fileNames.get (i), target);
						options.setAction (4);
					}
					LoggingFW.log (10000, this, "Copied " + fileNames.get (i).getAbsolutePath () + " to " + target.getAbsolutePath ());

					// Delete the file in case of cut
					if (! cfh.isForCopy ()) { if (fileNames.get (i).isDirectory ()) FormatUtil.deleteFolder (fileNames.get (i)); else fileNames.get (i).delete (); }

				} catch (IOException e) {
					// A failed copy adds the exception message and the loop moves on to the next
					// file.
					pdh.appendMessageFromServer (e.getMessage ());
				}
			}

			// This is the first pass over the files to be pasted. That means that the user is not being prompted. 
			else if (target.exists () && fileState == 0) {
				// On the first pass an existing target is not copied; only the state changes, so
				// the client can ask the user.
				LoggingFW.log (10000, this, "Pass 1 - File exists. Setting flag to ask user");
				pdh.setFileState (2);
			}

			// The user selected to replace the file
			else if (target.exists () && options.getAction () == 2) {
				// If the target is a different file from the source, it is cleared or deleted and
				// then overwritten. If the source is the target, as when pasting into its own
				// folder, the copy goes to a free "Copy of" name instead. For example, "a.txt"
				// becomes "Copy of a.txt", or "Copy (2) of a.txt" if that name is taken.
				try {
					LoggingFW.log (10000, this, "Pass 2 - User wants to replace files");

					if (! target.equals (fileNames.get (i))) { // Simple copy at a different destination

						// Folder replacing folder
						if (fileNames.get (i).isDirectory ()) {
							if (target.exists ()) FileHelper.clearFolder (target);
							FormatUtil.copyFolder (fileNames.get (i), target, null, true);
							options.setAction (4);
						}
						// File replacing file
						else {
							if (target.exists ()) target.delete ();
							FormatUtil.copyFile (fileNames.get (i), target);
							options.setAction (4);
						}

					}

					else { // Copy and replace at the same location. Use 'Copy of XXXX' approach.
						File fToOverWrite = findAvailableCopy (target);

						// Folder replacing folder
						if (fileNames.get (i).isDirectory ()) {
							if (fToOverWrite.exists ()) FileHelper.clearFolder (fToOverWrite);
							FormatUtil.copyFolder (fileNames.get (i), fToOverWrite, null, true);
							options.setAction (4);
						}
						// File replacing file
						else {
							if (fToOverWrite.exists ()) fToOverWrite.delete ();
							FormatUtil.copyFile (fileNames.get (i), fToOverWrite);
							options.setAction (4);
						}
					}

					// Delete the file in case of cut
					if (! cfh.isForCopy ()) { if (fileNames.get (i).isDirectory ()) FormatUtil.deleteFolder (fileNames.get (i)); else fileNames.get (i).delete (); }
				} catch (IOException e) {
					pdh.appendMessageFromServer (e.getMessage ());
				}
				// The state is set to 1 even when an IOException was added to the message.
				pdh.setFileState (1);
			}

			// The user selected to create a copy
			else if (target.exists () && options.getAction () == 3) {
				// Only logs the choice; no file is written in this branch.
				LoggingFW.log (10000, this, "Pass 1 - User wants to make a copy of the files");

			} else if (options.getAction () == 0) {
				LoggingFW.log (40000, this, "Client did not change the copy option. BUG");
			}

		}

		// If no file needed a decision and no message was added, the state moves from 0 to 1. For
		// example, when all targets are new, an incoming state 0 ends as 1, but one existing
		// target leaves it at 2.
		if (pdh.getFileState () == 0 && pdh.getMessageFromServer ().isEmpty ()) pdh.setFileState (1);
	}

	protected void removeTemporaryUploadedFiles (File folder) {
		// Only the folder's own entries are scanned, not its subfolders. Files the filter accepts
		// under the "Upload_<digits>.tmp" pattern are deleted, and failed deletions are ignored.
		if (folder == null || ! folder.exists ()) return;

		ExtensionFilenameFilter filter = new ExtensionFilenameFilter ();
		filter.setUseRegex (true);
		filter.addAcceptedExtension ("Upload_[0-9]*\\.tmp");
		File[] files = folder.listFiles (filter);

		if (files == null || files.length == 0) return;

		for (int i = 0; i < files.length; i++) {
			files[i].delete ();
		}
	}

	@Override
	@SuppressWarnings("unused")
	public String rename (HttpServletRequest request, String mountingPoint, String path, String oldFile, String newFile) {
		// Checks run in this order: write access, the four names, same name, target already
		// exists, source missing. The first one that fails decides the reply, and each outcome is
		// logged as activity 5, with failures prefixed "Failed:".
		validateSession (request);
		String errMsg = "You are not authorized for perform this operation";
		if (! checkForAccess (request, mountingPoint, false)) return errMsg;

		if (! isFileNameKosher (request, path)) return errMsg;
		if (! isFileNameKosher (request, mountingPoint)) return errMsg;
		if (! isFileNameKosher (request, oldFile)) return errMsg;
		if (! isFileNameKosher (request, newFile)) return errMsg;

		File f = getFilePath (request, mountingPoint, path);
		File old = new File (f, oldFile);
		File newF = new File (f, newFile);

		// File.equals compares abstract paths, and whether letter case matters depends on the
		// platform.
		if (old.equals (newF)) {
			ActivityLogger.getInstance ().log (request, 5, "Failed: could not copy file to itself. Old name: " + oldFile + ", New name: " + newFile);
			return "Cannot copy the file to itself.";
		}

		if (newF.exists ()) {
			ActivityLogger.getInstance ().log (request, 5, "Failed: target file exist. Old name: " + oldFile + ", New name: " + newFile);
			return "Target file already exist. Please choose a different name";
		}

		if (! old.exists ()) {
			ActivityLogger.getInstance ().log (request, 5, "Failed: old file does not exist. Old name: " + oldFile + ", New name: " + newFile);
			return "Source file does not exist.";
		}

		// Success returns "" rather than null, unlike deleteFile and newFolder.
		if (old.renameTo (newF)) {
			ActivityLogger.getInstance ().log (request, 5, "Old name: " + oldFile + ", New name: " + newFile);
			return "";
		} else {
			ActivityLogger.getInstance ().log (request, 5, "Failed: OS error. Old name: " + oldFile + ", New name: " + newFile);
			return "Unable to rename the file";
		}

	}

	/**
	 * Returns null without reading any of its arguments.
	 */
	@SuppressWarnings("unused")
	@Override
	public String setFileNote (HttpServletRequest request, String mountingPoint, String path, String file, String note) {
		return null;
	}

	@Override
	public String unzipFiles (HttpServletRequest req, String mountingPoint, String path, String zipName) {

		// The folder's existence is checked before access and the names, so a missing folder gives
		// the "Invalid folder" reply even to a caller without write access.
		validateSession (req);

		// Fetch the current folder
		File f = getFilePath (req, mountingPoint, path);
		if (! f.exists ()) {
			return ERROR_PREFIX + "Invalid folder. Cannot create a zip file";
		}
		if (! checkForAccess (req, mountingPoint, false)) return ERROR_PREFIX + "You are not authorized for perform this operation";

		if (! isFileNameKosher (req, path)) return ERROR_PREFIX + "You are not authorized for perform this operation";
		if (! isFileNameKosher (req, zipName)) return ERROR_PREFIX + "You are not authorized for perform this operation";
		if (! isFileNameKosher (req, mountingPoint))
			return ERROR_PREFIX + "You are not authorized for perform this operation";

		// The archive is expected in the current folder and is extracted into that same folder.
		String nameWithPath = f.getAbsolutePath () + FormatUtil.FILE_SEPARATOR + zipName;

		try {

			// The returned count of extracted files chooses the reply. Activity 10 is logged
			// before that choice, so an empty archive is also logged.
			int count = ZipArchiver.unzip (nameWithPath, f.getAbsolutePath () + FormatUtil.FILE_SEPARATOR, null, null);

			ActivityLogger.getInstance ().log (req, 10, "File name: " + zipName);

			if (count == 0) {
				return "The zipped file did not contain any files. No files were extracted";
			} else if (count == 1) {
				return "Successfully extracted 1 file.";
			} else {
				return "Successfully extracted " + count + " files.";
			}

		} catch (VelroniaException e) {
			// Only VelroniaException is caught; the failure is logged and a message with
			// ERROR_PREFIX is returned.
			LoggingFW.log (40000, this, e.getMessage (), e);
			return ERROR_PREFIX + "Could not unzip " + zipName + " due to an internal server error.";
		}
	}

	/**
	 * Empty here. Most public operations call it first, so a subclass can override it to add a
	 * session check that runs before any other work.
	 */
	protected void validateSession (HttpServletRequest req) {
	}

	@Override
	@SuppressWarnings("unused")
	public boolean verifyEncryptionPassword (HttpServletRequest req, String mountingPoint, String path, String file, String password) {
		// Returns true only when the password equals one fixed string, compared with case. A null
		// password returns false.
		if (password != null && password.equals ("magicword")) return true;
		return false;
	}

	@Override
	@SuppressWarnings("unused")
	public String verifyPath (HttpServletRequest request, String mountingPoint, String path) {
		// Returns null if the path is invalid and the path relative to the mounting point (starting with /) if it is valid
		validateSession (request);

		// An empty path returns "". A rejected path or mounting point also returns "", not null;
		// null is reserved for a path that does not exist or lies outside the root.
		if (path == null || path.isEmpty ()) return "";

		if (! isFileNameKosher (request, path)) return "";
		if (! isFileNameKosher (request, mountingPoint)) return "";

		// getFilePath joins by string concatenation, so a missing leading separator is added here.
		if (! (path.startsWith ("/") || path.startsWith ("\\"))) path = "/" + path;

		File f = getFilePath (request, mountingPoint, path);
		if (! f.exists ()) return null;

		try {
			// Both paths are made canonical, so "." and ".." parts are resolved before comparing.
			// The candidate must be strictly longer than the root, so the root itself returns
			// null. For example, root "f:\data" and candidate "f:\data\reports" give "\reports".
			String candidate = f.getCanonicalPath ();
			String root = getAbsolutePathFromMountingPoint (request, mountingPoint).getCanonicalPath ();

			if (root.length () >= candidate.length ()) {
				LoggingFW.log (40000, this, "Mounting path is less than candidate path. MountingPoint = " + mountingPoint + ", path = " + path);
				return null;
			}

			String rc = candidate.substring (root.length ());
			return rc;
		} catch (IOException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
		}

		return null;
	}

	@Override
	public String zipFiles (HttpServletRequest req, String mountingPoint, String path, String zipName, String[] file) {

		validateSession (req);

		// Each rejected name is recorded as activity 9 before the generic reply is returned.
		if (! isFileNameKosher (req, path)) {
			ActivityLogger.getInstance ().log (req, 9, "Zip file name: " + zipName + ". Path: " + path);
			return "You are not authorized for perform this operation";
		}
		if (! isFileNameKosher (req, mountingPoint)) {
			ActivityLogger.getInstance ().log (req, 9, "Zip file name: " + zipName + ". Path: " + path);
			return "You are not authorized for perform this operation";
		}

		File f = getFilePath (req, mountingPoint, path);
		if (! isFileNameKosher (req, f.getPath ())) {
			ActivityLogger.getInstance ().log (req, 9, "Zip file name: " + zipName + ". Path: " + path);
			return "You are not authorized for perform this operation";
		}

		if (! f.exists ()) {
			return "Invalid folder. Cannot create a zip file";
		}

		if (file != null && file.length > 0) {
			for (int i = 0; i < file.length; i++) {
				if (! isFileNameKosher (req, file[i])) {
					ActivityLogger.getInstance ().log (req, 9, "Zip file name: " + zipName + ". Individual files: " + FormatUtil.join (file, ","));
					return "You are not authorized for perform this operation";
				}
			}
		}

		boolean generatedForDownload = false;

		// A download archive needs only read access, because it is written to the temp folder. A
		// normal archive is written next to its files and needs write access.
		boolean isTemporaryFile = zipName.startsWith (TEMP_ZIP_FILE_PREFIX);
		boolean canCreate = false;
		if (isTemporaryFile) {
			canCreate = checkForAccess (req, mountingPoint, true);
		} else {
			canCreate = checkForAccess (req, mountingPoint, false);
		}
		if (! canCreate) return "You are not authorized for perform this operation";

		if (isTemporaryFile) {
			generatedForDownload = true;
			// The prefix is removed before the name check below, so the check applies to the bare
			// name. For example, TEMP_ZIP_FILE_PREFIX + "all.zip" is checked as "all.zip".
			zipName = zipName.substring (TEMP_ZIP_FILE_PREFIX.length ());
			handleMultipleFilesDownload (req, mountingPoint, path, file);
		}

		// Determine the name of the new file
		if (! isFileNameKosher (req, zipName))
			return "The file name for the new zip file is invalid. Please correct the error and try again";

		// Checked after the download hook has run, so handleMultipleFilesDownload is called even
		// when no files were selected.
		if (file == null || file.length == 0) {
			return "No files selected to zip. Please select at least one file.";
		}

		File zipFile = null;
		if (generatedForDownload) {
			String sessionId = req.getSession ().getId ();
			// Download archives go to the temp folder as "<sessionId>_<name>", so the same name
			// from different sessions maps to different files.
			zipFile = new File (getTempFilePathForZippedFiles (), sessionId + "_" + zipName);
		} else {
			zipFile = new File (f, zipName);
		}

		try {
			ZipArchiver zip = new ZipArchiver (zipFile.getAbsolutePath (), true);
			// Recursive mode lets folders added below be archived with their contents.
			zip.setRecursive (true);

			// A subclass may prepare the files in another folder for a download; that folder is removed afterwards
			boolean changedPath = false;
			File tempDirectory = f;
			if (isTemporaryFile) {
				tempDirectory = getPathAfterPreparation (req, mountingPoint, f, file);
				// This compares object identity, so only a different File object from the hook
				// counts as a changed folder that is cleared after zipping.
				if (tempDirectory != f) changedPath = true;
			}

			zip.setBaseFolder (tempDirectory.getAbsolutePath ());

			for (int i = 0; i < file.length; i++) {
				File targetFile = new File (tempDirectory, file[i]);
				LoggingFW.log (10000, this, "Adding: " + targetFile.getAbsolutePath () + " to zipped file.");

				// Folders are added through a ZipDirectoryFilter built on this server; plain files
				// are added one at a time.
				if (targetFile.isDirectory ()) {
					zip.addFolder (targetFile.getAbsolutePath (), new ZipDirectoryFilter (this), null);
				} else {
					zip.addFile (targetFile.getAbsolutePath () + FormatUtil.FILE_SEPARATOR);
				}
			}

			// The archive is closed before the prepared folder is cleared. An exception before
			// this point skips the clearing.
			zip.close ();

			if (changedPath) FileHelper.clearFolder (tempDirectory);

			// Log the activity...
			ActivityLogger.getInstance ().log (req, 9, "Zip file name: " + zipName + ". Individual files: " + FormatUtil.join (file, ","));

			// null means the archive was created. Each of the three exception types is logged and
			// gets the same failure message.
			return null;
		} catch (VelroniaException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
			return "Unable to create a zipped file due to an internal server error";
		} catch (IOException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
			return "Unable to create a zipped file due to an internal server error";
		} catch (InvalidInputException e) {
			LoggingFW.log (40000, this, e.getMessage (), e);
			return "Unable to create a zipped file due to an internal server error";
		}
	}
}
