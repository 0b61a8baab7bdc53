/*
 * Holds one line of an MD5 cache file. parseLine fills the fields from a pipe-separated line, and
 * toLine writes them back in the same order: md5, size, last modified, cached-at and file name.
 */
package com.velronia.syncrify.cache;

import com.velronia.commons.util.TokenList;

/**
 * A record that is stored in a MD5 Cache file. This is the object version of one line in 
 * a cache file.
 */
public final class Md5CacheEntry {
   /**
    * Size and last modified time are compared with the data file on disk to decide whether the
    * cached md5 still applies.
    */
   private long fileSize;
   private long lastModified;
   private long cachedAt;
   private String md5;
   private String fileName;
   
   public String getMd5() {
      return md5;
   }
   public void setMd5(String md5) {
      this.md5 = md5;
   }
   
   public long getLastModified() {
      return lastModified;
   }
   
   public void setLastModified(long lastModified) {
      this.lastModified = lastModified;
   }
   
   public void setCachedAt(long cachedAt) {
      this.cachedAt = cachedAt;
   }
   
   public long getFileSize() {
      return fileSize;
   }
   public void setFileSize(long fileSize) {
      this.fileSize = fileSize;
   }

   /**
    * Returns false if the line does not split into exactly five tokens or a number fails to parse,
    * and fields already read may stay set. For example, "abc|12|34|56|a.bin" gives size 12, last
    * modified 34 and cached-at 56.
    */
   public boolean parseLine(String in) {
      
      final String separator = "|";
      TokenList tl = new TokenList(in, separator);
      
      if (tl.size() != 5)
         return false;
      
      try {
         int count = 0;   // Keeps track of the position
         md5 = tl.getToken(count++);
         fileSize = Long.parseLong(tl.getToken(count++));
         lastModified = Long.parseLong(tl.getToken(count++));
         cachedAt = Long.parseLong(tl.getToken(count++));
         fileName = tl.getToken(count);
      } catch (Exception e) {
         return false;
      }
      
      // If we are here, everything looks good!!      
      return true;
   }
   
   /**
    * Writes the fields in the order parseLine reads them, so a saved entry loads back unchanged.
    */
   public String toLine() {
      String separator = "|";
      StringBuffer sb = new StringBuffer();
      sb.append(md5).append(separator);
      sb.append(fileSize).append(separator);
      sb.append(lastModified).append(separator);
      sb.append(cachedAt).append(separator);
      sb.append(fileName);
      return sb.toString(); 
   }
   public void setFileName(String fileName) {
      this.fileName = fileName;
   }
   
   public String getFileName() {
      return fileName;
   }
}
