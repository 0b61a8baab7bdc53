/*
 * Serves pages fetched from external URLs, caching each as a file in a data folder with its
 * relative href and src links rewritten into absolute ones. An in-memory index maps each address
 * to a file whose name begins with its expiry time in milliseconds. getPage reads that expiry back
 * from the name to choose between returning the file and fetching again. Files from earlier runs
 * are deleted when the singleton is built, so the folder matches the empty index.
 */
package com.velronia.sradef.util;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class ExternalWebCache {

   private static ExternalWebCache instance = null;
   /**
    * Resolved once when the class loads; file names are appended to it with no separator added, so
    * the configured data folder must end with one.
    */
   private static final String cacheFolder = StaticConfig.getInstance().getDataFolder() + "ExternalWebCache/";

   private Hashtable cacheIndex = new Hashtable(11);

   public static ExternalWebCache getInstance() {
      if( instance == null ) {
         instance = new ExternalWebCache();
      }
      return instance;
   }

   private ExternalWebCache() {
      File cacheFolderDir = new File(cacheFolder);
      if( !cacheFolderDir.exists() ) {
         cacheFolderDir.mkdirs();
      }
      // Removes leftover files that no index entry refers to.
      clearCacheFolder();
   }

   public String getPage(String address, int hours) {

      String cacheFileName = (String) cacheIndex.get( address );

      long cacheFileExpiry = 0;
      if( cacheFileName != null ) {
         try {
            // The leading digits of the name are the expiry timestamp written when the page was
            // cached.
            cacheFileExpiry = GenericUtils.parseLeadingLong( cacheFileName );
            if( cacheFileExpiry >= System.currentTimeMillis() ) {
               // cache hit ...
               return GenericUtils.readFileUtf8( cacheFolder + cacheFileName);
            } else {
               // cache miss ... reset the cache file name to null
               // so that we fetch a fresh copy of the URL, write it, and
               // add it back to the cache
               cacheFileName = null;
            }
         } catch (VelroniaException e) {
            // A name that can't be parsed or a file that can't be read is treated as a miss, so
            // the page is fetched again.
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            cacheFileName = null;
         } catch (IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            cacheFileName = null;
         }
      }

      // we had a cache miss
      if( cacheFileName == null ) {
         try {
            String content = GenericUtils.fetchUrlContent(address);
            // Hours become milliseconds from now; the long constant keeps large values from
            // overflowing int. hours 2 gives now + 7,200,000, while hours 0 expires at once, so
            // the next call fetches again.
            cacheFileExpiry = System.currentTimeMillis() + ( 3600000L * hours );
            cacheFileName = cacheFileExpiry + ".html";
            // Links are rewritten before the write, so the first response and later cache hits
            // both carry absolute links.
            content = rewriteLinks(address, content);
            // write the cacheFileName ...
            GenericUtils.writeString(new File( (cacheFolder + cacheFileName)), content);
            // add it to the index
            cacheIndex.put( address, cacheFileName );
            // return the HTML as a result
            return content;
         } catch (VelroniaException e) {
            // Fetch failures come back as text starting with "Error: " instead of an exception,
            // and nothing is added to the index.
            return "Error: " + e.getMessage();
         }
      } else {
         return "Error: Could not fetch data from the target server. ";
      }
   }

   /* Rewrites relative href and src links in the HTML content
    * into absolute links based on the given address.
    */
   private String rewriteLinks( String inPath, String htmlContent ) {

      // Break down the inPath
      URL urlPath;
      try {
         // If the base address is not a valid URL, the content is returned unchanged.
         urlPath = new URL( inPath );
      } catch (MalformedURLException e) {
         LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
         return htmlContent;
      }

      if( LoggingFW.isDebugEnabled(this) ) {
         LoggingFW.log(LoggingFW.DEBUG, this, "File: " + urlPath.getFile());
         LoggingFW.log(LoggingFW.DEBUG, this, "Host: " + urlPath.getHost());
         LoggingFW.log(LoggingFW.DEBUG, this, "Path: " + urlPath.getPath());
         LoggingFW.log(LoggingFW.DEBUG, this, "Query: " + urlPath.getQuery());
         LoggingFW.log(LoggingFW.DEBUG, this, "Protocol: " + urlPath.getProtocol());
         LoggingFW.log(LoggingFW.DEBUG, this, "Port: " + urlPath.getPort());
      }

      List matches = new ArrayList(10);
      // A match spans the attribute name, optional spaces, the equals sign, an optional opening
      // quote and the value up to a quote, space or '>'; the closing quote lies outside the match.
      String regex = "(\\bhref[\\s]*=[\\s]*['\"]?[^>'\" ]*)"
         + "|(\\bsrc[\\s]*=[\\s]*['\"]?[^>'\" ]*)";

      int totalMatches = RegexUtil.findMatches( htmlContent, regex, matches );
      if( totalMatches == 0 ) {
         return htmlContent;
      }

      StringBuffer sb = new StringBuffer(htmlContent.length() + 1024);
      int startIndex = 0;

      for( int i=0; i<matches.size(); i++ ) {
         // Copies the untouched text between the end of the previous match and the start of this
         // one.
         sb.append( htmlContent.substring(startIndex, ((RegexMatch)matches.get(i)).getStart()));
         String match = ((RegexMatch)matches.get(i)).getText();
         // A scheme separator past position 0 marks the value as already absolute, so it is copied
         // as is.
         if( match.indexOf("://") > 0) {
            sb.append( htmlContent.substring( ((RegexMatch)matches.get(i)).getStart(), ((RegexMatch)matches.get(i)).getEnd() ) );
            startIndex = ((RegexMatch)matches.get(i)).getEnd();
            continue;
         }

         // tokens is used as the link value after the attribute prefix; the prefix length computed
         // below relies on it being the tail of match.
         String tokens = GenericUtils.stripCommonPrefix("(src[\\s]*=[\\s]*['\"]?)|(href[\\s]*=[\\s]*['\"]?)", match);
         URL url = urlPath;
         StringBuffer xml = new StringBuffer(512);
         // Starts from the scheme and host of the page address, adding the port only when the URL
         // names one, since URL.getPort returns -1 otherwise.
         xml.append( url.getProtocol() ).append("://");
         xml.append( url.getHost() );
         if( url.getPort() > 0 ) {
            xml.append(":").append( url.getPort() );
         }
         // A protocol-relative link only gets the scheme in front.
         if( tokens.startsWith("//") ) {
            xml.setLength(0);
            xml.append( url.getProtocol() ).append(":").append( tokens );
         } else if( tokens.startsWith("/") ) {
            xml.append( tokens );
         } else {
            String path = url.getPath();
            if( path != null ) {
               int idx = path.lastIndexOf('/');
               // 0 1 2 3 4
               // / h t m l
               if( idx > 0 ) {
                  if( tokens.length() > 0 ) {
                     xml.append( path.substring(0,idx+1) ).append( tokens );
                  } else {
                     xml.append( path.substring(0,idx) );
                  }
               } else {
                  // When the path has no slash after index 0, as in /p.html or an empty path, the
                  // value goes directly under the root.
                  xml.append( "/").append( tokens );
               }
            }
         }
         String absolute = xml.toString();

         // Keep the original src / href prefix and append the absolute link
         int prefix = match.length() - tokens.length();
         sb.append( htmlContent.substring( ((RegexMatch)matches.get(i)).getStart(),
            ((RegexMatch)matches.get(i)).getStart() + prefix ) );
         sb.append( absolute );
         startIndex = ((RegexMatch)matches.get(i)).getEnd();
      }
      // Appends everything after the last match.
      sb.append( htmlContent.substring(startIndex) );
      return sb.toString();
   }

   /**
    * Deletes each entry directly in the cache folder; File.delete fails on a subfolder that still
    * holds files.
    */
   private static void clearCacheFolder() {
      File dir = new File(cacheFolder);
      File[] files = dir.listFiles();
      for( int i=0; i<files.length; i++ ) {
         files[i].delete();
      }
   }
}
