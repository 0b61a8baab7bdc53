package com.velronia.syncrify.cache;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.common.FileSuffixes;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maintains a cache of MD5 checksum values of files on the server. 
 * 
 * Caching implementation notes: 
 * =============================
 * 
 *  1) The cached items will be saved in a cache file within each directory, unless the 
 *     cacheDirectory is specified, which will store all the cache files in the same directory
 *  2) Each line of a cache file has the form:
 *  
 *  md5 | size | lastmodifieddatetime | cachedat | filename
 */
public final class Md5Cache {

   /**
    * This is the file name of the MD5 cache file.
    */
   private static String cacheFileName = FileSuffixes.md5Cache;
   
   
   /**
    * If set to false, MD5 checksums are never cached.
    */
   public static boolean md5CacheEnabled = true;

   /**
    * The directory where the MD5 caches will be stored. If null, which is the default value,
    * MD5 values will be cached within each directory. If the value is set, all the MD5 cache
    * files will be stored within this directory.
    */
   public static String cacheDirectory = null;

   
   
   /**
    * Converts a file path such as /var/data/ffb/mata to a flat file name such
    * as ~var~data~ffb~mata
    */
   private static String toCacheKey(String pathEntity) {
      
      // Every path separator and every colon becomes '~', so /var/data/x gives ~var~data~x and
      // C:\data gives C~~data. Distinct paths can therefore map to the same key.
      char [] chars = pathEntity.toCharArray();
      // Only the first character of FILE_SEPARATOR is matched, so a separator longer than one
      // character is not fully replaced.
      char separator = GenericUtils.FILE_SEPARATOR.charAt(0);
      
      for (int index = 0; index < chars.length; index ++) {
         if (chars[index] == separator)
            chars[index] = '~';
         // This test runs after the separator test on the same character, but the two never
         // overlap because a character already set to '~' cannot match ':'.
         if (chars[index] == ':')
            chars[index] = '~';
      }
      
      return new String(chars);
   }
   
   /**
    * Loads the MD5 cache from the specified file
    * @param cacheFile Cache file to load from
    * @param dataFile File for which md5 value is to be loaded
    * @param md5map where the loaded MD5 values will be stored
    * @return the cached md5 of the data file, or null if it is not cached
    */
   private String loadCachedMd5 (final File cacheFile, final File dataFile, final Map md5map) {

      // Stays null when no line matches name, size and last modified time, which tells the caller
      // to recompute.
      String md5 = null;
      try {

         // Open and read the cache file
         FileReader fileReader = new FileReader(cacheFile);
         LineNumberReader lnr = new LineNumberReader(fileReader);
         String line = null;
         String dataFileName = dataFile.getName();
         long dataFileSize = dataFile.length();
         long dataFileLastModified = dataFile.lastModified();

         // Lines that fail to parse are skipped, not reported. Every line that does parse is put
         // into md5map, so the caller can rewrite the whole file later.
         while ((line = lnr.readLine()) != null) {
            Md5CacheEntry entry = new Md5CacheEntry();
            if (entry.parseLine(line)) {
               // Keyed by file name, so a later line for the same name replaces an earlier one.
               md5map.put(entry.getFileName(), entry);
               if (entry.getFileName().equals(dataFileName) 
                     && entry.getLastModified() == dataFileLastModified
                     && entry.getFileSize() == dataFileSize) {
                  md5 = entry.getMd5();
                  // Stopping early leaves the lines after the match out of md5map. A save made
                  // from this map then drops those entries from the cache file.
                  break;
               }
            }
         }
         
         // Return the cached md5, if any
         lnr.close();
         // The readers are closed only on this path. If reading throws, they are left open.
         fileReader.close();
      } catch (IOException e) {
         LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
         // A read failure counts as a cache miss. md5map may already hold the entries read before
         // the failure.
         return null;
      } catch (Throwable t) {
         LoggingFW.log(LoggingFW.ERROR, this, "Unable to read MD5 cache for: " + dataFile);
         return null;
      }
      
      // A match needs name, size and last modified time to all be equal, so any change to the file
      // makes the cached value stale.
      return md5;
   }
   
   
   /**
    * This method computes the MD5 checksum value of a file. It looks up the cache file
    * to see if the MD5 checksum is already available.  If md5 cache is disabled, the 
    * MD5 checksum will be re-computed.
    * 
    * @param targetFile
    * @return MD5 checksum for the specified file
    */
   public final String getMd5(final File targetFile ) {
      
      // Returned unchanged when the target is null or does not exist.
      String md5 = null;
      
      // Input validation
      if (targetFile == null || targetFile.exists() == false)
         return md5;

      
      // Only VelroniaException is caught here. Any other exception reaches the caller.
      try {
         
         // If file size is smaller than 10 MB, then don't cache
         if (md5CacheEnabled == false || targetFile.length() < 10485760L)
            return FileCipher.md5Hash(targetFile);
         
         // The code below is for files that are at least 10 MB and 
         // caching is enabled
         File cacheFile = null;

         // If cacheDirectory is null, store the md5 cache file within each directory.
         if (cacheDirectory == null)
            cacheFile = new File(targetFile.getParentFile(), cacheFileName);
         else {
            // With a shared cache directory, the cache file name is the flattened parent path plus
            // the usual suffix, so each source directory still gets its own file.
            String flatFileName = toCacheKey(targetFile.getParent());
            cacheFile = new File(cacheDirectory, flatFileName + cacheFileName);
            
            // If md5 cache directory does not exist, create it.
            if (!cacheFile.getParentFile().exists()) 
               cacheFile.getParentFile().mkdirs();
         }

         // Load the md5 cache in a hashmap object
         Map md5map = new HashMap();
         // A missing cache file leaves md5map empty, so the save below writes only this one entry.
         if (cacheFile.exists()) 
            md5 = loadCachedMd5(cacheFile, targetFile, md5map);
         
         
         // A cache hit returns without writing, so the cached-at time of that entry is never
         // refreshed.
         if (md5 != null) {
            // We found the md5 in the cache
            return md5;
         }
         
         // Generate md5 hash - it was not in the cache
         md5 = FileCipher.md5Hash(targetFile);

         
         
         // Store this file's md5 in the cache
         Md5CacheEntry cacheEntry = new Md5CacheEntry();
         // Size and last modified time are read again after hashing. If the file changed while it
         // was being hashed, the entry pairs the old hash with the new metadata.
         cacheEntry.setFileName(targetFile.getName());
         cacheEntry.setFileSize(targetFile.length());
         cacheEntry.setLastModified(targetFile.lastModified());
         cacheEntry.setMd5(md5);
         cacheEntry.setCachedAt(System.currentTimeMillis());
         // This replaces any older entry with the same name that was loaded from the file.
         md5map.put(cacheEntry.getFileName(), cacheEntry);
         
         
         // Write the hashmap into the MD5 cache file.
         synchronized (cacheFile.getAbsolutePath().intern()) {
            // On Windows, directories whose path contains a '?' are not cached
            if (!OsDetector.isWindows() || 
               (targetFile.getParentFile() != null &&
                targetFile.getParentFile().getAbsolutePath().toLowerCase().indexOf("?") == -1))
               saveCache(md5map, cacheFile, targetFile.getParentFile());
         }
      } catch (VelroniaException e) {
         // On failure, null is returned and nothing is written to the cache.
         LoggingFW.log(LoggingFW.ERROR, this, 
               "Unable to compute MD5 signature for file: " + targetFile + ". ERROR: " + e.getMessage());
         // Null tells the caller the checksum is unknown. It is not cached.
         md5 = null;
      }
      return md5;
   }

   /**
    * Saves MD5 cache data to the specified file. Entries whose file no longer exists, or
    * whose size or last modified time has changed, are not written.
    * 
    * @param md5map A map where each entry is Md5CacheEntry objects. Generally, this map is
    *    returned by another method (such as loadCachedMd5).
    * @param cacheFile The file to save to
    * @param destDirectory The local file's directory from where this md5 data is computed. 
    */
   private void saveCache(final Map md5map, final File cacheFile, final File destDirectory) {
      
      // The whole file is rewritten from md5map, so entries that are not in the map are lost.
      try {
         // For each entry in the map create a cache line and write it to the cache
         // file one after the other.
         Iterator iter = md5map.values().iterator();
         Md5CacheEntry anEntry = null;
         // PrintWriter truncates the cache file before anything is written, so a failure partway
         // leaves a partial file.
         PrintWriter pw = new PrintWriter(cacheFile);
         while (iter.hasNext()) {
            anEntry = (Md5CacheEntry) iter.next();
            
            // Verify if the file exists and if the file size is still the same. If it has
            // changed, do not write this entry to the cache file.
            File physicalFile = new File(destDirectory, anEntry.getFileName());
            // Entries for deleted files are dropped, which trims the cache each time it is saved.
            if (!physicalFile.exists()) {
               continue;
            }

            // A file whose size changed no longer matches its cached checksum, so its entry is
            // dropped.
            if (physicalFile.length() != anEntry.getFileSize()) {
               continue;
            }

            // A file whose last modified time changed is dropped too, even when its size is the
            // same.
            if (physicalFile.lastModified() != anEntry.getLastModified()) {
               continue;
            }
            
            // If we are here, write this line to the cache file.
            pw.println(anEntry.toLine());
         }
         // The writer is not closed when an exception is thrown.
         pw.close();
      } catch (IOException ioe) {
         // Only IOException is caught. Failures are logged and never reach the caller.
         LoggingFW.log(LoggingFW.ERROR, this, ioe.getMessage(), ioe);
      }
   }
   
   /**
    * Write MD5 data to cache. A caution very tiny risk here: If the MD5 was calculated on
    * a different file than what is on disk, the cache will have incorrect information. This
    * class does not check whether the file corresponding to the MD5 value is actually on the
    * disk or not.  
    * 
    * @param destFile
    * @param md5
    */
   public final void storeMd5(final File destFile, final String md5) {

      // If file size is smaller than 10 MB, then don't cache
      if (md5CacheEnabled == false || destFile.length() < 10485760L)
         return;
      
      // Read the cache and add this entry to it, and then override the data file with
      // this new value
      File cacheDir = destFile.getParentFile();
      // This always uses the data file's own directory and ignores cacheDirectory. As a result,
      // storeMd5 and getMd5 may read and write different cache files.
      File cacheFile = new File(cacheDir, cacheFileName);
      // Only the lines read before a matching entry end up here, because loadCachedMd5 stops at
      // its first match.
      Map md5map = new HashMap();
      if (cacheFile.exists())
         loadCachedMd5(cacheFile, destFile, md5map);
      
      // Add this entry to the hash map
      Md5CacheEntry cacheEntry = new Md5CacheEntry();
      cacheEntry.setFileName(destFile.getName());
      cacheEntry.setFileSize(destFile.length());
      cacheEntry.setLastModified(destFile.lastModified());
      cacheEntry.setMd5(md5);
      cacheEntry.setCachedAt(System.currentTimeMillis());
      // The given md5 is stored as is. It is not checked against the file's contents.
      md5map.put(cacheEntry.getFileName(), cacheEntry);
      
      // Resave
      synchronized (cacheFile.getAbsolutePath().intern()) {
         // Like getMd5, this locks on the cache file's interned path.
         saveCache(md5map, cacheFile, cacheDir);
      }
   }
}
