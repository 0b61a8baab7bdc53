package com.velronia.sradef.util;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FormatUtil;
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

/**
 * Caches pages fetched from external URLs for a given number of hours.
 * Relative links in a fetched page are rewritten to absolute ones.
 */

public final class ExternalPageCache {
    
    private Hashtable cachedPages;
    private static ExternalPageCache instance = null;
    private static final String cacheDir = StaticConfig.getInstance().getDataFolder() + "ExternalWebCache/";
    
    private ExternalPageCache(){
        // Create the cache directory if it doesn't exist
        File file = new File(cacheDir);
        if ( file.exists() == false){
            file.mkdirs();
        }
        // Every file in the cache directory is deleted on start, because the in-memory map of URLs
        // to files begins empty.
        clearCacheDir();
        cachedPages = new Hashtable(11);
    }

    

    /**
     * Pass the maximum number of hours at which the cached item should be expired.
     * @param URLAddress
     * @param expiryLimitHours
     */
    public final String fetchPage (String URLAddress, int expiryLimitHours){
        String cacheFileName = (String) cachedPages.get(URLAddress);
        String data = "";
        if ( cacheFileName != null){
            try {
                // The cache file name holds its expiry time
                long t = FormatUtil.parseTimestamp(cacheFileName);
                if ( t >= System.currentTimeMillis() ){ 
                    return data = FormatUtil.readFile(cacheDir + cacheFileName);
                }
                else{ cacheFileName = null;}
            } catch (VelroniaException e){
                LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
                cacheFileName = null;
            } catch (IOException e){
                LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
                cacheFileName = null;
            }
        }
        if ( cacheFileName == null){
            // The file was not found in the cache, fetch it from the other server
            try{
                data = FormatUtil.fetchUrl(URLAddress);
                // The 60L keeps the product in long arithmetic; for example 24 hours adds
                // 86,400,000 ms.
                long expiryTime = System.currentTimeMillis()+expiryLimitHours*60L*60*1000;  // expiryTime is the time stamp in milleseconds
                cacheFileName = expiryTime+".html";
                // Convert various URLs from relative to absolute
                data = rewriteUrls(URLAddress, data);
                File f = new File(cacheDir + cacheFileName);
                FormatUtil.writeFile(f, data);
                cachedPages.put(URLAddress, cacheFileName);
            }catch (VelroniaException e){
                data = "Error: "+e.getMessage(); 
            }
        }
        else{ data = "Error: Could not fetch data from the target server. ";}
        return data;
    }
    
    /**
     * Rewrites all relative URLS and turns them into absolute URLs. While doing that it uses the 
     * passed URLAddress as the base.
     * @param URLAddress
     * @param inputStr
     * @return
     */
    private String rewriteUrls(String URLAddress, String inputStr){
        // Get the "domain" name of the passed URLAddress
        URL aURL;
        try{ aURL = new URL(URLAddress); }
        catch (MalformedURLException e){ 
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            return inputStr;
        }
        if ( LoggingFW.isDebugEnabled(this)){
            LoggingFW.log(LoggingFW.DEBUG, this, "File: "+aURL.getFile());
            LoggingFW.log(LoggingFW.DEBUG, this, "Host: "+aURL.getHost());
            LoggingFW.log(LoggingFW.DEBUG, this, "Path: "+aURL.getPath());
            LoggingFW.log(LoggingFW.DEBUG, this, "Query: "+aURL.getQuery());
            LoggingFW.log(LoggingFW.DEBUG, this, "Protocol: "+aURL.getProtocol());
            LoggingFW.log(LoggingFW.DEBUG, this, "Port: "+aURL.getPort());
        }
        
        // Now go through our strings and look for instances that match up our requirement
        // Pattern: We need to look for instances SRC="something" and HREF="something" 
        List arMatches = new ArrayList(10);
        // Each match covers the attribute name, the '=' and an optional opening quote plus the
        // URL, stopping at a quote, space or '>'.
        int matchCount = RegexUtil.findAllMatches(inputStr, "(\\bhref[\\s]*=[\\s]*['\"]?[^>'\" ]*)|(\\bsrc[\\s]*=[\\s]*['\"]?[^>'\" ]*)", arMatches);
        if ( matchCount == 0){ return inputStr; }
        StringBuffer sbResult = new StringBuffer(inputStr.length()+1024);
        
        // using info about the URL, get rid of the relative URLs
        int index = 0;
        for ( int i=0; i < arMatches.size(); i++){
            sbResult.append(inputStr.substring(index, ((RegexMatch)arMatches.get(i)).getStart()));
            String url = ((RegexMatch)arMatches.get(i)).getText();
            // A URL containing "://" past its first character, or one that starts with a scheme
            // such as "mailto:" or "javascript:" or with "#", is copied unchanged.
            if ( url.indexOf("://") > 0 || url.matches("(?is)\\w+\\s*=\\s*['\"]?([a-z][a-z0-9+.-]*:|#).*")){
                // Absolute URL - append the matched string unchanged.
                sbResult.append(inputStr.substring(((RegexMatch)arMatches.get(i)).getStart(),((RegexMatch)arMatches.get(i)).getEnd()));
                index = ((RegexMatch)arMatches.get(i)).getEnd();
            }
            else{
                // Relative URL - Add protocol + hostname + url to construct an absolute URL
                String URLRelative = FormatUtil.removePattern("(src[\\s]*=[\\s]*['\"]?)|(href[\\s]*=[\\s]*['\"]?)", url);
                // the output prepend an absolute address
                String absURLAddress = constructAbsoluteURL(aURL, URLRelative);
                // Length of the attribute prefix that was stripped
                int tailLength = url.length() - URLRelative.length();
                // add the head;
                sbResult.append(inputStr.substring(((RegexMatch)arMatches.get(i)).getStart(),((RegexMatch)arMatches.get(i)).getStart()+tailLength)); 
                // add the absolute URL
                sbResult.append(absURLAddress);
                // Jump input cursor past the match
                index = ((RegexMatch)arMatches.get(i)).getEnd();
            }
        }
        // append rest of the input
        sbResult.append(inputStr.substring(index)); 
        return sbResult.toString();
    }
    
    
    private String constructAbsoluteURL(URL baseURL, String relativeURL){
        StringBuffer sb = new StringBuffer(512);
        sb.append(baseURL.getProtocol()).append("://");
        sb.append(baseURL.getHost());
        // getPort() returns -1 when the URL has no explicit port, so the port is added only when
        // one was given.
        if ( baseURL.getPort() > 0){ sb.append(":").append(baseURL.getPort()); }
        if ( relativeURL.startsWith("/")){
            sb.append(relativeURL);
        }
        else{
            // Assume path
            // Add the path piece appended with the relative URL 
            String str = baseURL.getPath();
            if (str != null && str.length() > 0){
                // The path is not null. Truncate the last folder if anything then appended
                // the relative URL to the path. Construct a new URL
                int idx = str.lastIndexOf('/');
                // For a base path "/a/b.html" and "c.gif" this gives "/a/c.gif"; an empty relative
                // URL yields "/a".
                if ( idx > 0){
                    // There is a folder. strip eveything after that.
                    if ( relativeURL.length() > 0){ sb.append(str.substring(0, idx+1)).append(relativeURL); }
                    else{ sb.append(str.substring(0, idx)); }
                }
                else{ 	sb.append("/"); sb.append(relativeURL); }
            }
            else{ sb.append("/").append(relativeURL); }
        }
        return sb.toString();
    }
    
    
    
    public static ExternalPageCache getInstance(){
        // Lazy creation is unsynchronized, so concurrent first calls can build more than one
        // instance.
        if ( instance == null){ instance = new ExternalPageCache(); }
        return instance;
    }
    
    private static void clearCacheDir(){
        File file = new File(cacheDir);
        File files[] = file.listFiles();
        for ( int i=0; i < files.length; i++){ files[i].delete();}
    }
}
