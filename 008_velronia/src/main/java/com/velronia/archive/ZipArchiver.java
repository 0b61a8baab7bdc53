package com.velronia.archive;

import com.velronia.logging.ActivityLog;
import com.velronia.core.exceptions.ArchiveException;
import com.velronia.a.error.ConfigException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class uses the java.util.zip.* package to create zip files from single
 * files or whole directories, and to extract files from zip archives. The
 * archive is written to a temporary file and moved over the target when
 * finishArchive is called.
 */

public final class ZipArchiver {

	private String archivePath;

	private String tempPath;

	private ZipOutputStream zipStream;

	private int compressionMethod;

	/**
	 * Keeps track of the files added to the archive. When deleteSourceFiles is
	 * true, finishArchive deletes these files off the disk.
	 */
	private List addedFiles = new ArrayList();

	// Indicates if the zip operation should delete the files after successfully
	// adding them to the archive
	private boolean deleteSourceFiles = false;

	// Use relative paths in the archive rather than just the file name
	private boolean useRelativePaths = true;

	// Source directory which is chopped off the start of the file path
	// when an entry name is built with relative paths.
	private String basePath;

	// =========== S T A T I C ======================================/
	/**
	 * Utility method that creates nested directories. This reads the entry
	 * name and creates the directories found in it under contentDirectory.
	 * For example, if the value of filename is dir1/dir2/dir3/readme.txt,
	 * this utility method creates the directories dir1, dir2 and dir3 in the
	 * contentDirectory.
	 * 
	 * @param filename
	 *            Name of the file with full path name as parsed from the zip
	 *            file
	 * @param contentDirectory
	 *            The directory to put content into. Full path must be provided
	 */
	private final static void makeDirs(String filename, String contentDirectory) {
		if (filename == null)
			return;

		// Backslashes are converted to forward slashes first, so entry names written on either
		// platform split the same way.
		String s = GlobalUtils.replaceAllRecursive(filename, "\\", "/", true);
		StringTokenizer st = new StringTokenizer(s, "/");
		int counter = st.countTokens();

		// Unless the name ends with a slash, the last token is the file name
		if (!s.endsWith("/"))
			counter--;

		StringBuffer sb = new StringBuffer();

		int i = 0;

		while (i < counter) {
			String pathName = st.nextToken();

			sb.append(pathName + "/");
			i++;
		}
		
		// contentDirectory must end with a separator, because the relative path is appended with
		// no separator in between.
		File theDir = new File(contentDirectory + sb.toString());
		theDir.mkdirs();
	} // makeDirs

	/**
	 * Extracts a file of the name specified from the zip stream and writes it
	 * into the output stream.
	 * 
	 * @param zipInputStream
	 *            Zip input stream
	 * @param outputStream
	 *            Output stream where the content of the file should be written
	 *            out to after it is unzipped by the method.
	 * @param fileName
	 *            Name of the file to extract out of the zip file stream.
	 * @return The number of matching entries extracted
	 * @throws ArchiveException
	 *             In case of any error processing the file
	 */
	public static int extractFromStream(InputStream zipInputStream,
			OutputStream outputStream, String fileName) throws ArchiveException {
		int count = 0;
		
		// A null fileName throws NullPointerException here rather than ArchiveException.
		if (fileName.trim().length() == 0)
			throw new ArchiveException(
					"File name to extract is null. You must provide a file name");

		try {
			ZipEntry ze = null;
			ZipInputStream zis1 = new ZipInputStream(zipInputStream);

			while ((ze = zis1.getNextEntry()) != null) {
				// Only the file name part of the entry is compared
				String temp= ze.getName();
				// A null entry name stops the scan and returns 0, even if matches were already
				// counted.
				if(temp ==null)
					return 0;
				
				File name = new File(temp);

				// Make sure it is a file entry, not directory
				if (!name.getName().equalsIgnoreCase(fileName))
					continue;
				if (ze.getName().endsWith("/"))
					continue;

				BufferedOutputStream dest = new BufferedOutputStream(
						outputStream, 2048);
				int BUFFER_SIZE = 2048;
				byte data[] = new byte[BUFFER_SIZE];

				int ch;
				while ((ch = zis1.read(data, 0, BUFFER_SIZE)) != -1)
					dest.write(data, 0, ch);

				// Only flushed: closing this wrapper would close the caller's outputStream, which a
				// later match still writes to.
				dest.flush();
				count++;
			} // While data left out to grab from zip file

			zis1.close();
		} // Try
		catch (IOException ioe) {
			throw new ArchiveException(ioe.getMessage(), ioe);
		} // Catch.
		
		return count;		
	}

	/**
	 * Extracts a zip file into the given directory.
	 * 
	 * @param zipPath
	 *            Zip file path
	 * @param outputPath
	 *            The system path where the content is to be added
	 * @param inputDirPath
	 *            Not used
	 * @param fileList
	 *            Receives the paths of the extracted files
	 * @return The number of files extracted out saved on the file
	 *         system
	 * 
	 * @throws ArchiveException
	 *             In case of any error processing the file
	 */

	public static int extractZip(String zipPath, String outputPath,
			String inputDirPath, List fileList) throws ArchiveException {
		int count = 0;

		try {
			ZipEntry ze = null;

			// On an exception these streams are not closed.
			FileInputStream fis = new FileInputStream(zipPath);
			ZipInputStream zis1 = new ZipInputStream(fis);

			while ((ze = zis1.getNextEntry()) != null) {
				String temp= ze.getName();
				if(temp ==null)
					return 0;

				// Entries must resolve to a location under the output path
				if (!isInsideOutputPath(outputPath, outputPath + temp))
					throw new IOException("Entry " + temp
							+ " is outside of the output directory");

				// Create directories as per zip file
				makeDirs(temp, outputPath);

				// Some zip files store both a directory and the file under
				// it separately as two items. Directory entries get no
				// content.
				if (ze.getName().endsWith("/"))
					continue;

				// Create the file name on the drive path
				String name = outputPath + temp;

				// outputPath is joined by plain concatenation, so it needs a trailing separator;
				// the same form is used in the containment check.
				FileOutputStream fos = new FileOutputStream(name);
				BufferedOutputStream dest = new BufferedOutputStream(fos,
						2048);
				int BUFFER_SIZE = 2048;
				byte data[] = new byte[BUFFER_SIZE];

				int ch;
				while ((ch = zis1.read(data, 0, BUFFER_SIZE)) != -1)
					dest.write(data, 0, ch);

				dest.flush();
				dest.close();

				// Add this name to the file list
				fileList.add(name);
				
				count++;
			} // While data left out to grab from zip file

			zis1.close();
			return count;
		} // Try
		catch (IOException ioe) {
			throw new ArchiveException(ioe.getMessage(), ioe);
		} // Catch.
	} // extractZip

	/*
	 * Tells if the given path resolves to a location inside the directory
	 * that the output path names or ends in.
	 */
	private static boolean isInsideOutputPath(String outputPath, String path)
			throws IOException {
		// Appending "x" and taking the parent keeps a trailing separator from changing the result:
		// "out/" gives out, while "out" gives its parent directory.
		File base = new File(outputPath + "x").getParentFile();
		if (base == null)
			base = new File(".");
		String baseName = base.getCanonicalPath();
		// A separator is appended so that a sibling such as out2 does not pass as being inside
		// out.
		if (!baseName.endsWith(File.separator))
			baseName = baseName + File.separator;
		return new File(path).getCanonicalPath().startsWith(baseName);
	}

	/**
	 * Adds all files in a directory to a zip file and returns the number of
	 * files added to it.
	 * 
	 * @param srcDir
	 *            Source directory
	 * @param destzipFile
	 *            Destination zip file
	 * @param fl
	 *            Directory list filename filter to get a sub set of the list.
	 *            if null, everything is included
	 * @return Files zipped
	 * @throws ArchiveException
	 *             Throws
	 * @throws ConfigException
	 *             Throws
	 */
	public static int zipDirectory(String srcDir, String destzipFile,
			FilenameFilter fl) throws ConfigException, ArchiveException {
		ZipArchiver za = new ZipArchiver(destzipFile, true);
		// Source files are kept; zipDirectory never deletes its input.
		za.deleteSourceFiles = false;
		za.useRelativePaths = true;

		// Add a trailing separator so that the source directory is cut
		// cleanly off the entry names
		String s = srcDir;
		// Without the trailing separator the substring in addFile would leave a leading slash on
		// every entry name.
		if (s.length() > 0 && !s.endsWith("/") && !s.endsWith("\\"))
			s = s + GlobalUtils.FILE_SEPARATOR;
		za.basePath = s;

		int changed = za.addDirectory(srcDir, fl, null);
		za.finishArchive();
		return changed;
	}

	// =========== C O N S T R U C T O R ===================================/
	/**
	 * Constructor
	 * 
	 * @param zipPathAndName
	 *            The name and path of the zip file
	 * @param overwrite
	 *            Not used; the archive is always written fresh
	 * 
	 * @throws ArchiveException
	 *             In case of any problem with the given zip name.
	 */
	public ZipArchiver(String zipPathAndName, boolean overwrite)
			throws ArchiveException {
		archivePath = zipPathAndName;

		// Always write temp.
		tempPath = archivePath + ".tmp";

		compressionMethod = ZipOutputStream.DEFLATED;

		try {
			// Java 1.6 and older lack the constructor taking a charset, so
			// UTF-8 entry names are only requested on newer versions
			String t = System.getProperty("java.specification.version");
			// Only the listed old specification versions take the default constructor; every other
			// version string gets UTF-8 entry names.
			if (t.equals("1.6") || t.equals("1.5") || t.equals("1.4")
					|| t.equals("1.3")) {
				zipStream = new ZipOutputStream(new FileOutputStream(tempPath));
			}
			else {
				zipStream = new ZipOutputStream(new FileOutputStream(tempPath),
						Charset.forName("UTF-8"));
			}
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
		} catch (FileNotFoundException fnf) {
			throw new ArchiveException(fnf.getMessage(), fnf);
		}
	}

	// ============== A D D F I L E S ======================================/
	/**
	 * Checks if the given file exists and if it does adds it to the zip file.
	 * 
	 * @param filename
	 *            File to add to the zip file
	 * @throws IOException
	 *             If some problem reading the file, improper name, or an error
	 *             writing it to zip file
	 * @return True if file exists and is added. False otherwise.
	 */
	public final boolean addFile(String filename) throws IOException {
		File file = new File(filename);
		ActivityLog.log(10000, "Zipper", "Adding "
				+ file.getPath());

		ZipEntry zipEntry = null;

		if (useRelativePaths) {
			String s = file.getPath();
			// Relative names assume each file path starts with basePath exactly as given;
			// otherwise wrong characters are cut off, or an exception is thrown.
			if (basePath != null && basePath.length() > 0)
				s = s.substring(basePath.length());

			// Zip entries use forward slashes, so a file dir\sub\test.txt
			// against a base path of dir\ becomes sub/test.txt
			s = s.replace('\\', '/');
			zipEntry = new ZipEntry(s);
		} else
			zipEntry = new ZipEntry(file.getName());

		// The entry is created before the existence check but only written to the stream when the
		// file exists.
		if (file.exists()) {
			zipEntry.setMethod(compressionMethod);
			zipStream.putNextEntry(zipEntry);
			copyInto(file, zipStream);
			zipStream.flush();
			zipStream.closeEntry();

			// Files are queued here and deleted only in finishArchive, after the archive has been
			// renamed into place.
			if (deleteSourceFiles)
				addedFiles.add(file);
		} else {
			ActivityLog.log(30000, this, "Input file "
					+ filename + " not found");
			return false;
		}
		return true;
	} // addFile

	/*
	 * Returns the total files copied to the archive
	 */
	private int addDirectory(String dir, FilenameFilter fl, List files)
			throws ConfigException {
		if (fl == null)
			fl = new AcceptAllFilter(this);

		File thisDir = new File(dir);
		if (!thisDir.exists())
			throw new ConfigException("Directory " + dir + " is invalid");

		if (!thisDir.isDirectory())
			throw new ConfigException(
					dir + " must be a directory, not a file");

		// listFiles returns null on an I/O error, which would fail in the loop below.
		File fileList[] = thisDir.listFiles(fl);

		int count = 0;
		for (int i = 0; i < fileList.length; i++) {
			try {
				// Subdirectories recurse with the same filter, so the filter must accept directory
				// names or whole subtrees are skipped.
				if (fileList[i].isDirectory()) {
					count += addDirectory(fileList[i].getPath(), fl, files);
				} else {
					boolean added = this.addFile(thisDir.getPath() + GlobalUtils.FILE_SEPARATOR
							+ fileList[i].getName());

					// If added to the zip file then only count as count, and
					// also add to a File list
					if (added) {
						count++;
						if (files != null)
							files.add(fileList[i]);
					}
				}
			} catch (IOException ioe) {
				ActivityLog.log(30000, this, "Could not add "
						+ fileList[i] + ". " + ioe.getMessage());
			}
		}

		return count;
	} // addDirectory

	/**
	 * Call this method when you are done adding files to the archive. This
	 * method closes the zip file. Remember that you will not be able to add
	 * files to an existing zip file afterwards.
	 * 
	 * @throws ArchiveException
	 *             In case of any IO problem.
	 */
	public final void finishArchive() throws ArchiveException {
		// Close
		try {
			zipStream.finish();
			zipStream.close();

			File archiveFile = new File(archivePath);
			// The old archive is deleted before the rename, because renameTo does not replace an
			// existing file on every platform; if the rename then fails, the old archive is
			// already gone and the data is left only in the .tmp file.
			if (archiveFile.exists() && !archiveFile.delete()) {
				ArchiveException e = new ArchiveException("Could not overwrite "
						+ archivePath);
				throw e;
			}

			File fileFrom = new File(tempPath);
			if (!fileFrom.renameTo(archiveFile)) {
				ArchiveException e = new ArchiveException("Could not overwrite "
						+ archivePath + ". Failed to write tmp file to original");
				throw e;
			}

			// Delete the files that were recorded for deletion after
			// archiving.
			for (int i = 0; i < addedFiles.size(); i++) {
				File file = (File) addedFiles.get(i);
				if (!file.delete()) {
					ActivityLog.log(30000, this,
							"Unable to delete "
									+ file.getAbsolutePath()
									+ " after archiving it");
				}
			}
		} catch (IOException e) {
			throw new ArchiveException(e.getMessage(), e);
		}
	} // finishArchive

	/**
	 * Tells if the file's path relative to the base path should be used for
	 * the entry name. If false, only the file name is used.
	 * 
	 * @param yes_no
	 *            True if the relative path should be used in the archive
	 */
	public final void setUseRelativePaths(boolean yes_no) {
		useRelativePaths = yes_no;
	}

	// =================== C O P Y I N T O ==================================/
	/**
	 * Copies input file into output stream.
	 * 
	 * @param in
	 *            Input File f , usually forms the input of a copy operation
	 * @param out
	 *            OutputStream usually being a zip stream out
	 * @exception IOException
	 *                if copying fails due to some IO errors
	 */
	private static void copyInto(File in, OutputStream out) throws IOException {
		InputStream fin = new BufferedInputStream(new FileInputStream(in));

		try {
			byte[] buffer = new byte[1024];
			int count;
			// Stops on a read of 0 as well as on -1 at end of file.
			while ((count = fin.read(buffer, 0, 1024)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			fin.close();
		}
	} // Copy into.
} // Class
