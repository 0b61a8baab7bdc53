package app.signature;

import app.crypt.AesFileCrypter;
import com.velronia.a.listener.StringListener;
import com.velronia.commons.exception.VelroniaException;
import logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the file signature database object. This implementation stores 
 * signatures in an arbitrary file.
 */
public final class SignatureDatabase implements SignatureStore {
	/**
	 * The signature file name can be overridden through this system property and defaults to
	 * signatureFile.dat.
	 */
	private String signatureFileName = System.getProperty("velronia.md5.signature.file.name", "signatureFile.dat");
	private File directory;
	/**
	 * Maps md5 plus size to every file that has that signature.
	 */
	private Hashtable<FileSignatureKey,List<FileHolder>> filesByKey;

  /** A collection to ensure that all files are present once in the hash table. */
  private Hashtable<FileIdentity,FileSignatureKey> keysByFile;

  /**
   * Computes the md5 of the file and adds it to this manager.
   */
  @Override
  public final int addFile(File theFile) throws VelroniaException {
    String md5 = AesFileCrypter.md5File(theFile);
    int result = addFileWithMd5(theFile, md5);
    return result;
  }
		
	/**
	 * Starts empty. setLocation must be called before save, and before load finds the right file.
	 */
	public SignatureDatabase() {
		this.filesByKey = new Hashtable<FileSignatureKey,List<FileHolder>>();
    this.keysByFile = new Hashtable<FileIdentity,FileSignatureKey>();
	}

	/**
   * Adds the file to this manager by using supplied md5.
   *
   * @return 2 if the file was added, 1 if it was added and one or more non-existent files were removed from the collection
   * 
   * @see app.signature.SignatureStore#addFileWithMd5(java.io.File, java.lang.String)
	 */
	@Override
	public final int addFileWithMd5(File theFile, String md5) { 
		FileSignatureKey key = new FileSignatureKey(md5, theFile.length());
		FileHolder holder = new FileHolder(theFile);
    List<FileHolder> files = null;
    int result = 2;

		// Entries for files that no longer exist are pruned on every add to an existing key.
		// Walking backwards keeps the indices valid while removing.
		if ((files = filesByKey.get(key)) != null) {
      // Remove all non-existing files from the list
      for (int i = files.size() - 1; i >= 0; i--) {
        FileHolder fh = (FileHolder) files.get(i);
        File f = fh.getFile();
        if (! f.exists()) {
          files.remove(i);
          result = 1;
        }
      }
		} else {
			files = new ArrayList<FileHolder>();
		}

    files.add(holder);
		this.filesByKey.put(key, files);

    FileSignatureKey lastKey = null;
    // If this file was already stored under some key, its holder is removed from that key's list.
    // When lastKey equals the new key, the holder that was just added is kept and only the
    // earlier holders that compare equal are removed.
    if ((lastKey = keysByFile.put(holder.getIdentity(), key)) != null) {

      // File has already been stored. See if the list has to be removed
      files = filesByKey.get(lastKey);
      for (int i = files.size() - 1; i >= 0; i--) {
        FileHolder fh = files.get(i);
        if (fh != holder && fh.equals(holder)) {
          files.remove(i);
        }
      }

      return result;
    }

    return result;
	}

	/**
	 * Adds the contents of this directory to the database.
	 */
	@Override
	public final int addDirectory(File dir, boolean recurse, FilenameFilter fnf, StringListener illustrator) throws VelroniaException {
		// Returns the number of files added at this level only. Counts from recursive calls are
		// not added in.
		FileHolder holder;
		File [] files = null;
		int numberOfFilesAdded = 0;

		if (fnf == null) {
			files = dir.listFiles();
		} else {
			files = dir.listFiles(fnf);
		}

		// Returns 0 for an empty directory, and also when listing fails (for example, if dir is
		// not a directory).
		if (files == null || files.length == 0) {
			return 0;
		}

		for (File file: files) {
			if (file.isDirectory() && recurse) {
				addDirectory(file, recurse, fnf, illustrator);
			} else if (file.isFile()) {
				holder = new FileHolder(file);

        // This lookup uses the FileHolder itself, while addFileWithMd5 stores under
        // holder.getIdentity(). The skip works only if the two are equal as keys.
        if (this.keysByFile.get(holder) != null) {
          // File has been added to database. No need to add it.
          continue;
        }

        int added = 0;
				if ((added = addFile(file)) > 0) {
					if (illustrator != null) {
						illustrator.onMessage(file.getAbsolutePath());
					}

					numberOfFilesAdded++;
				} else {
					if (illustrator != null) {
						illustrator.onMessage("ERROR - " + file.getAbsolutePath());
					}
				}
			}
		}

		return numberOfFilesAdded;
	}

	/**
	 * Returns the database file name.
	 */
	private File getDatabaseFile() {
		return new File(this.directory, signatureFileName);
	}

	/**
	 * Returns a collection of files of the same signature. The file being searched for
	 * is not included in the collection. If the md5 has to be computed and the buffer
	 * is empty, the computed md5 is appended to the buffer.
	 * 
	 * @see app.signature.SignatureStore#findSimilar(java.io.File, java.lang.StringBuffer)
	 */
	@Override
	public final List<FileHolder> findSimilar(File aFile, StringBuffer buff) throws VelroniaException {
		// Returns null only when the file is unknown and missing from disk. Otherwise it returns a
		// list, which may be empty.
		FileHolder holder = new FileHolder(aFile);
		FileSignatureKey key = null;
		String md5 = "";
		
		if ((key = keysByFile.get(holder)) == null) {
			// See if the file itself exists
			if (! aFile.exists()) {
				// File does not yet exist. Cannot return anything
				return null;
			}
			
			// A non-empty buff is taken as the file's md5 and is not recomputed. An empty buff is
			// filled here so the caller can reuse the hash.
			if (buff.length() == 0) {
				buff.append(AesFileCrypter.md5File(aFile));
			}
			md5 = buff.toString();
			
			key = new FileSignatureKey(md5, aFile.length());
		}
		
		List<FileHolder> files = filesByKey.get(key);
		List<FileHolder> copies = new ArrayList<FileHolder>();
		
		if (files != null) {
			for (FileHolder f: files) {
				// The file itself does not qualify as a copy
				if (holder.equals(f)) {
					continue;
				}
				
				copies.add(f);
			}
			
			return copies;
		} else {
			return copies;
		}
	}

	/**
	 * Each parse call returns the number of characters it consumed. Parsing stops at the first
	 * call that consumes none, or that returns a negative value.
	 */
	private static List<FileHolder> parseHolders(String str) {
		List<FileHolder> holders = new ArrayList<FileHolder>();
		FileHolder holder;
		int digits = -1;
		
		while ((digits = (holder = new FileHolder("")).parse(str)) > 0) {
			holders.add(holder);
			str = str.substring(digits);
		}
		
		return holders;
	}
	
	@Override
	public final boolean exists2() {
		File f = getDatabaseFile();
		return f.exists();
	}

	/**
	 * Returns number of records in the database. If error occurs, -1 is returned.
	 * 
	 * @see app.signature.SignatureStore#load()
	 */
	@Override
	public final int load() throws VelroniaException {
		// Each line has the form "<32-char md5>-<size>)" followed by the holder texts. This
		// matches what save writes.
		File f = getDatabaseFile();
		BufferedInputStream bis = null;
		InputStreamReader isr = null;
		LineNumberReader lnr = null;
		FileSignatureKey key;
		String str;
		int digits;
		int lineNumber = 0;
		
		// The in-memory maps are cleared before reading, so an invalid line leaves them holding
		// only the lines parsed up to that point.
		filesByKey.clear();
    keysByFile.clear();
		
		try {
			// Use buffered stream as performance optimization
			bis = new BufferedInputStream(new FileInputStream(f));
			isr = new InputStreamReader(bis, "UTF-8");
			lnr = new LineNumberReader(isr);
						
			while ((str = lnr.readLine()) != null) {
				lineNumber++;

				key = new FileSignatureKey(null);
				List<FileHolder> holders = null;

				// The first malformed line aborts the load with -1 instead of skipping that line.
				if ((digits = key.parseKey(str)) == -1) {
					Logger.log(Logger.ERROR, this, "Invalid line encountered in " 
							+ f.getAbsolutePath() + ". Line number: " + lineNumber);
					lnr.close();
					return -1;
				}

				str = str.substring(digits);
				holders = parseHolders(str);
				this.filesByKey.put(key, holders);
        for (FileHolder holder: holders) {
          this.keysByFile.put(holder.getIdentity(), key);
        }
			}

			lnr.close();
		} catch (IOException e) {
			throw new VelroniaException("Unable to read " + f + ". Cannot inflate FileSignatureDb. " 
					+ e.getMessage(), e);
		}
		
		// This counts distinct keys, not files.
		return this.filesByKey.size();
	}

	/**
	 * Flushes all data from memory and deletes underlying database.
	 */
	@Override
	public final void clear() throws VelroniaException {
		File f = getDatabaseFile();
		f.delete();
		this.keysByFile.clear();
		this.filesByKey.clear();
	}

	/**
	 * Saves all data in this store.
	 * 
	 * @see app.signature.SignatureStore#save()
	 */
	@Override
	public final void save() throws VelroniaException {
		if (this.directory == null) {
			throw new VelroniaException("Target folder not set for FileSignatureDb. Cannot continue.");
		}
		
		// Create the target directory
		if (! this.directory.exists()) {
			if (! this.directory.mkdirs()) {
				throw new VelroniaException("Unable to create necessary folders for FileSignatureDb. Cannot continue.");
			}
		}
		
		File f = getDatabaseFile();
		// Keeps the previous file as .bak before writing. If the write fails, the .bak copy holds
		// the last good data. The results of delete and renameTo are ignored.
		File bak = new File(f.getAbsolutePath() + ".bak");

		// Delete existing backup
		if (bak.exists()) {
			bak.delete();
		}

		// Rename current file to backup
		f.renameTo(bak);
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		
		try {
			fos = new FileOutputStream(f);
			osw = new OutputStreamWriter(fos, "UTF-8");
			bw = new BufferedWriter(osw);
			
			FileSignatureKey key;
			List<FileHolder>files;
			File file;
			StringBuffer buff = new StringBuffer();
			
			for (Enumeration<FileSignatureKey>e = filesByKey.keys(); e.hasMoreElements(); ) {
				key = (FileSignatureKey)e.nextElement();
				files = (List<FileHolder>)filesByKey.get(key);
				buff.setLength(0);

				// Make sure that non-existent entries are not written to the DB file
				for (FileHolder fh: files) {
					file = fh.getFile();
					// File sizes can change even if the hash is still the same.
					if (file.exists() && file.length() == key.fileSize) {
						buff.append(fh.asText());
					}
				}
				
				// Append only if files exist
				if (buff.length() > 0) {
					// Writes the line format that load and parseKey read back: md5, "-", size,
					// ")", then the holders.
					bw.write(key.asString() + ")" + buff.toString());
					bw.newLine();
				}
			}
			
			bw.close();
		} catch (IOException e) {
			throw new VelroniaException("Unable to save FileSignatureDb due to IOException. " 
					+ e.getMessage(), e);
		} 
	}

	@Override
	public final void setLocation(File directory) {
		this.directory = directory;
	}
}
