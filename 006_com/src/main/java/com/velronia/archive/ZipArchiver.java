/*
 * Creates and extracts zip archives. Static helpers read archives with ZipInputStream. unzip
 * writes each file entry under an output directory after checking that its resolved path stays
 * inside it. extractEntry copies entries matched by their last name part into one stream. An
 * instance writes a new archive: the constructor opens a ".tmp" file next to the target, addFile
 * and addDirectory append deflated entries, and finish closes the stream and moves the temp file
 * over the target, which stays untouched until then.
 */
package com.velronia.archive;

import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;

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
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {

  /**
   * Creates the directories for every path element of fileName except the last, or all of them
   * when the name ends in "/". For "a\b\c.txt", normalised to "a/b/c.txt", that is 3 tokens minus
   * 1, so baseDir + "a/b/" is made. baseDir is joined by plain concatenation, so it must end with
   * a separator.
   */
  private static void createParentDirs(String fileName, String baseDir) {
    if (fileName == null) {
      return;
    }
    String theFileName = CommonUtils.replaceAllRecursive(fileName, "\\", "/", true);
    StringTokenizer st = new StringTokenizer(theFileName, "/");
    int tokenCount = st.countTokens();
    if (!theFileName.endsWith("/")) {
      tokenCount--;
    }
    StringBuffer dirPath = new StringBuffer();
    String token = null;
    for (int i = 0; i < tokenCount; i++) {
      token = st.nextToken();
      dirPath.append(token + "/");
    }
    File dir = new File(baseDir + dirPath.toString());
    dir.mkdirs();
  }

  /**
   * Reads every entry and copies to os the data of each non-directory entry whose final name part
   * equals fileToExtract, ignoring case. Because only that last part is compared, "x/readme.txt"
   * and "y/README.TXT" both match. Returns how many entries matched; a blank name is rejected
   * before any reading.
   */
  public static int extractEntry(InputStream is, OutputStream os, String fileToExtract) throws VelroniaException {
    if (fileToExtract == null || fileToExtract.trim().length() == 0) {
      throw new VelroniaException("File name to extract is null. You must provide a file name");
    }

    try {
      int entryCount = 0;
      ZipInputStream zipInputStream = new ZipInputStream(is);
      ZipEntry zipEntry = null;
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        String fileName = zipEntry.getName();
        if (fileName == null) {
          return 0;
        }
        File entry = new File(fileName);
        if (entry.getName().equalsIgnoreCase(fileToExtract) && !fileName.endsWith("/")) {
          BufferedOutputStream bos = new BufferedOutputStream(os, 2048);
          int count = 0;
          byte[] data = new byte[2048];
          // On a ZipInputStream, read returns -1 at the end of the current entry, so this loop
          // copies exactly one entry.
          while ((count = zipInputStream.read(data, 0, 2048)) != -1) {
            bos.write(data, 0, count);
          }
          bos.flush();
          bos.close();
          entryCount++;
        }
      }
      zipInputStream.close();
      return entryCount;
    } catch (IOException e) {
      throw new VelroniaException(e.getMessage(), e);
    }
  }
  
  
  /**
   * Writes each file entry to outputDirectory plus the entry name after creating its parent
   * directories. Directory entries only create folders and are not counted. outputDirectory is
   * joined by concatenation, so it must end with a separator, as extractAll ensures. Each written
   * path is appended to extractedList when one is given.
   */
  public static int unzip(String zipFileName, String outputDirectory, String filter, List extractedList) throws VelroniaException {
    try {
      int entryCount = 0;
      FileInputStream fis = new FileInputStream(zipFileName);
      ZipInputStream zipInputStream = new ZipInputStream(fis);
      ZipEntry zipEntry = null;
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        String fileName = zipEntry.getName();
        if (fileName == null) {
          return 0;
        }
        // An entry such as "../x" stops the whole extraction with an exception before anything is
        // created for it; files written for earlier entries remain.
        if (!isInsideDirectory(outputDirectory, fileName)) {
          throw new VelroniaException("Zip entry " + fileName + " is outside of the output directory");
        }
        createParentDirs(fileName, outputDirectory);
        if (!fileName.endsWith("/")) {
          String outputFileName = outputDirectory + fileName;
          FileOutputStream fos = new FileOutputStream(outputFileName);
          BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);
          int count = 0;
          byte[] data = new byte[2048];
          while ((count = zipInputStream.read(data, 0, 2048)) != -1) {
            bos.write(data, 0, count);
          }
          bos.flush();
          bos.close();
          if (extractedList != null) {
            extractedList.add(outputFileName);
          }
          entryCount++;
        }
      }
      zipInputStream.close();
      return entryCount;
    } catch (IOException e) {
      throw new VelroniaException(e.getMessage(), e);
    }
  }

  /**
   * Compares canonical paths, which resolves ".." segments. A null or empty base counts as the
   * current directory. The separator added to the prefix keeps base "/out" from accepting
   * "/outside/x", while "/out/a" passes.
   */
  private static boolean isInsideDirectory(String baseDir, String fileName) throws IOException {
    String basePath = (baseDir == null || baseDir.length() == 0) ? "." : baseDir;
    String base = new File(basePath).getCanonicalPath();
    String target = new File(baseDir + fileName).getCanonicalPath();
    if (target.equals(base)) {
      return true;
    }
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }

  public static boolean isWindows() {
    // Case-insensitive search, so "Windows 10" and "windows" both count.
    String operatingSystemName = System.getProperty("os.name").toLowerCase();
    if (operatingSystemName.indexOf("windows") >= 0) {
      return true;
    }
    return false;
  }

  public ZipArchiver() {
    super();
  }

  /**
   * Final archive path, written only by finish.
   */
  private String zipPath;

  /**
   * Path the entries are actually streamed to until finish moves it to zipPath.
   */
  private String tempPath;

  private ZipOutputStream zipStream;

  /**
   * Compression method set on every entry that addFile writes.
   */
  private int method;

  private boolean finished;

  /**
   * Files that finish deletes after the archive is in place; failed deletions are only logged.
   */
  private List tempFiles;

  /**
   * With no basePath, true names entries by the path as given and false by the bare file name.
   */
  private boolean fullPaths;

  /** When set, entry names are the files' paths with this leading folder cut off. */
  private String basePath;

  /**
   * Zips every file under srcDir that the filter accepts (all when null) into destZipFile, with
   * entry names relative to srcDir. The source files are kept.
   *
   * @return the number of files zipped
   */
  public static int zipDirectory(String srcDir, String destZipFile, FilenameFilter fl) throws VelroniaException {
    ZipArchiver za = new ZipArchiver(destZipFile, true);

    // Add a trailing separator so that the source directory is cut cleanly off the entry names
    String s = srcDir;
    // For "src" on a system using "/", s becomes "src/", so the file "src/a/b.txt" is stored as
    // "a/b.txt".
    if (s.length() > 0 && !s.endsWith("/") && !s.endsWith("\\"))
      s = s + File.separator;
    za.basePath = s;

    // Walks srcDir recursively; the count covers only files actually written.
    int changed = za.addDirectory(srcDir, fl, null);
    za.finish();
    return changed;
  }

  /** Zips every file under srcDir into destZipFile; see the form with a filter. */
  public static int zipDirectory(String srcDir, String destZipFile) throws VelroniaException {
    return zipDirectory(srcDir, destZipFile, null);
  }

  public static int zipDirectoryFiltered(String srcDir, String destZipFile, FilenameFilter fl) throws VelroniaException {
    return zipDirectory(srcDir, destZipFile, fl);
  }

  /** Extracts every entry below targetDir; returns the number of files extracted. */
  public static int extractAll(String zipFileName, String targetDir) throws VelroniaException {
    // unzip concatenates the directory and entry name, so a missing separator is added here.
    return unzip(zipFileName, targetDir.endsWith(File.separator) ? targetDir : targetDir + File.separator, null, null);
  }

  /**
   * Extracts into outputDir (ending with a separator) the entry named entryName, or every entry
   * when it is null; returns the number of files extracted.
   */
  public static int extractEntries(String zipFileName, String outputDir, String entryName, List extracted) throws VelroniaException {
    // A null name means every entry is extracted to its own path.
    if (entryName == null) {
      return unzip(zipFileName, outputDir, null, extracted);
    }
    try {
      // The output file is created before the archive is scanned, so it exists, empty, even when
      // no entry matches.
      return extractEntry(new FileInputStream(zipFileName), new FileOutputStream(outputDir + entryName), entryName);
    } catch (FileNotFoundException e) {
      throw new VelroniaException(e.getMessage(), e);
    }
  }

  public static boolean containsEntry(File zipFile, String entryName) throws VelroniaException {
    // The ZipFile is closed by try-with-resources; the lookup uses the exact, case-sensitive entry
    // name.
    try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipFile)) {
      return zip.getEntry(entryName) != null;
    } catch (IOException e) {
      throw new VelroniaException(e.getMessage(), e);
    }
  }

  /**
   * Opens the ".tmp" stream at once at the highest deflate level; a path whose temp file cannot be
   * created raises VelroniaException.
   */
  public ZipArchiver(String path, boolean doCompression) throws VelroniaException {
    finished = false;
    tempFiles = new ArrayList();
    fullPaths = true;
    zipPath = path;
    tempPath = zipPath + ".tmp";
    method = ZipEntry.DEFLATED;

    try {
      zipStream = new ZipOutputStream(new FileOutputStream(tempPath));
      zipStream.setLevel(Deflater.BEST_COMPRESSION);
    } catch (FileNotFoundException e) {
      throw new VelroniaException(e.getMessage(), e);
    }
  }

  /**
   * The entry name comes from basePath, fullPaths or the bare name, in that order of precedence. A
   * missing file is logged and yields false with no entry written; true means the whole file was
   * copied into a closed entry.
   */
  public final boolean addFile(String fileName) throws IOException {
    File file = new File(fileName);
    Logger2.log(Logger2.DEBUG, this, "Adding " + file.getPath());

    ZipEntry ze = null;

    if (basePath != null) {
      // Zip entries use forward slashes, so a file dir\sub\test.txt against a base path of dir\ becomes sub/test.txt
      String s = file.getPath();
      // The cut is made by length only, without checking the text, so the file path must begin
      // with basePath exactly as given.
      if (basePath.length() > 0)
        s = s.substring(basePath.length());
      ze = new ZipEntry(s.replace('\\', '/'));
    } else if (fullPaths) {
      String fullFilePath = file.getPath();
      ze = new ZipEntry(fullFilePath);
    } else {
      String shortName = file.getName();
      ze = new ZipEntry(shortName);
    }

    if (file.exists()) {
      ze.setMethod(method);

      // putNextEntry must come before the data and closeEntry after it, or the data lands in the
      // wrong entry.
      zipStream.putNextEntry(ze);
      copyFile(file, zipStream);
      zipStream.flush();
      zipStream.closeEntry();

      return true;
    } else {
      Logger2.log(Logger2.WARN, this, "Input file " + fileName + " not found");
      return false;
    }
  }

  /*
   * Returns the total files copied to the archive
   */
  private int addDirectory(String dir, FilenameFilter fl, List files) throws VelroniaException {
    File thisDir = new File(dir);
    if (!thisDir.exists())
      throw new VelroniaException("Directory " + dir + " is invalid");

    if (!thisDir.isDirectory())
      throw new VelroniaException(dir + " must be a directory, not a file");

    // A null filter lists every entry
    File fileList[] = thisDir.listFiles(fl);
    if (fileList == null)
      throw new VelroniaException("Could not list the contents of " + dir);

    int count = 0;
    for (int i = 0; i < fileList.length; i++) {
      try {
        if (fileList[i].isDirectory()) {
          count += addDirectory(fileList[i].getPath(), fl, files);
        } else {
          // The path is rebuilt from the folder path, so it keeps the same prefix that basePath is
          // cut against.
          boolean added = this.addFile(thisDir.getPath() + File.separator + fileList[i].getName());

          // If added to the zip file then only count as count, and
          // also add to a File list
          if (added) {
            count++;
            if (files != null)
              files.add(fileList[i]);
          }
        }
      } catch (IOException ioe) {
        Logger2.log(Logger2.WARN, this, "Could not add " + fileList[i] + ". " + ioe.getMessage());
        // The first failed file aborts the whole walk; entries already written stay in the temp
        // stream.
        throw new VelroniaException("Could not add " + fileList[i] + ". " + ioe.getMessage(), ioe);
      }
    }

    return count;
  }

  /**
   * Closes the stream, deletes any existing target, renames the temp file onto it, then deletes
   * tempFiles. Delete and rename report failure by returning false, which is turned into an
   * exception here.
   */
  public final void finish() throws VelroniaException {
    try {
      zipStream.finish();
      zipStream.close();

      File oldFile = new File(zipPath);
      if (oldFile.exists()) {
        if (!oldFile.delete()) {
          throw new VelroniaException("Could not overwrite " + zipPath);
        }

      }

      File newFile = new File(tempPath);
      if (!newFile.renameTo(oldFile)) {
        throw new VelroniaException("Could not overwrite " + zipPath + ". Failed to write tmp file to original");
      }

      // Delete the temp folders and files
      File tmp = null;
      for (int i = 0; i < tempFiles.size(); i++) {
        tmp = (File) tempFiles.get(i);
        if (!tmp.delete()) {
          Logger2.log(Logger2.WARN, this, "Unable to delete " + tmp.getAbsolutePath() + " after archiving it");
        }
      }
    } catch (IOException e) {
      throw new VelroniaException(e.getMessage(), e);
    }

  }

  public final void disableFullPaths(boolean flag) {
    // With no basePath set, same-named files from different folders then get the same entry name,
    // and ZipOutputStream rejects the duplicate with an exception.
    fullPaths = false;
  }

  /** Entry names are cut to the part below this folder. */
  public final void setBasePath(String path) {
    // For "dir" on a system using "/" this stores "dir/", so "dir/sub/x.txt" becomes the entry
    // "sub/x.txt".
    basePath = (path.endsWith("/") || path.endsWith("\\")) ? path : path + File.separator;
  }

  /** Adds every file below the folder that the filter accepts; returns how many were added. */
  public final int addFolder(String dir, FilenameFilter fl) throws VelroniaException {
    return addDirectory(dir, fl, null);
  }

  /**
   * Streams the file in 1024-byte chunks; only the input is closed, since out is the shared zip
   * stream.
   */
  private static void copyFile(File in, OutputStream out) throws IOException {
    InputStream is = null;
    is = new BufferedInputStream(new FileInputStream(in));

    try {
      byte[] buf = new byte[1024];
      int i = 0;
      while ((i = is.read(buf, 0, buf.length)) > 0) {
        out.write(buf, 0, i);
      }
    } finally {
      is.close();
    }
  }
}
