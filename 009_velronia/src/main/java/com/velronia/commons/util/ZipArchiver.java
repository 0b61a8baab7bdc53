package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * ZIP archive helpers of the server.
 */
public final class ZipArchiver {

	private ZipArchiver() {
	}

	/**
	 * Extracts every entry of the archive below the target folder.
	 * @return the number of files extracted
	 * @throws VelroniaException when the archive can't be read or a file can't be written
	 */
	public static int extractAll(String zipFileName, String targetDir) throws VelroniaException {
		File target = new File(targetDir);
		int count = 0;
		try (ZipFile zip = new ZipFile(zipFileName)) {
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				File out = new File(target, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						os.write(buf, 0, n);
				}
				count++;
			}
		} catch (IOException e) {
			throw new VelroniaException("Unable to extract " + zipFileName + ". " + e.getMessage(), e);
		}
		return count;
	}

	/**
	 * @return true when the archive holds an entry of the given name
	 * @throws VelroniaException when the archive can't be read
	 */
	public static boolean containsEntry(File zipFile, String entryName) throws VelroniaException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			return zip.getEntry(entryName) != null;
		} catch (IOException e) {
			throw new VelroniaException("Unable to read " + zipFile + ". " + e.getMessage(), e);
		}
	}

	/**
	 * Extracts the entries of the archive into the output folder, keeping their paths.
	 * @param outputDir folder, ending with a separator
	 * @param entryName only the entry of this name is extracted; all when null
	 * @param extracted receives the paths of the files extracted; may be null
	 * @return the number of files extracted
	 * @throws VelroniaException when the archive can't be read or a file can't be written
	 */
	public static int extractEntries(String zipFileName, String outputDir, String entryName, List extracted) throws VelroniaException {
		int count = 0;
		try (ZipFile zip = new ZipFile(zipFileName)) {
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				if (entry.isDirectory() || (entryName != null && !entryName.equals(entry.getName()))) {
					continue;
				}
				File out = new File(outputDir + entry.getName());
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						os.write(buf, 0, n);
				}
				if (extracted != null) {
					extracted.add(out.getPath());
				}
				count++;
			}
		} catch (IOException e) {
			throw new VelroniaException("Unable to extract " + zipFileName + ". " + e.getMessage(), e);
		}
		return count;
	}

	/**
	 * Zips the files of the folder and its subfolders into the zip file; entries are named
	 * relative to the folder.
	 */
	public static void zipDirectory(String srcDir, String destZipFile) throws IOException {
		zipDirectoryFiltered(srcDir, destZipFile, null);
	}

	/**
	 * Zips the files of the folder and its subfolders that the filter accepts (all when the filter
	 * is null) into the zip file; entries are named relative to the folder.
	 */
	public static void zipDirectoryFiltered(String srcDir, String destZipFile, FilenameFilter filter) throws IOException {
		File dest = new File(destZipFile);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest))) {
			addFolder(zos, new File(srcDir), "", filter, dest.getAbsoluteFile());
		}
	}

	private static void addFolder(ZipOutputStream zos, File folder, String prefix, FilenameFilter filter, File dest) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (filter != null && !filter.accept(folder, files[i].getName())) {
				continue;
			}
			if (files[i].isDirectory()) {
				addFolder(zos, files[i], prefix + files[i].getName() + "/", filter, dest);
			} else if (!files[i].getAbsoluteFile().equals(dest)) {
				zos.putNextEntry(new ZipEntry(prefix + files[i].getName()));
				try (InputStream in = new FileInputStream(files[i])) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						zos.write(buf, 0, n);
				}
				zos.closeEntry();
			}
		}
	}
}
