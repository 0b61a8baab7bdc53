/*
 * Copies the files listed in config/sync.dat from htdocs/webapps/ROOT/ into the site's folder
 * under htdocs/webapps/ROOT/profiles/, creating that folder first. Each line of the list is split
 * on "|" into a source path, a target path and an overwrite flag. When the profile folder holds
 * ccReplacer.txt, its properties are then applied to each listed target file.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.ClassAttributeReplacer;
import com.velronia.commons.util.FormatUtil;
import util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Copies the files listed in config/sync.dat into a site's profile folder.
 */
public final class ProfileSyncer {

    public final void syncProfile(ExSITE objSite) throws IOException{
        // Assuming objSite is already populated
        String siteName = objSite.getSitename();
        String trimmedSiteName;
        // A trailing slash is added so that site "demo" gives "profiles/demo/", and target names
        // can be appended directly.
        if ( siteName.endsWith("/") == false){
            trimmedSiteName = siteName + "/"; 
        }
        else{ trimmedSiteName = siteName;}
        String rootPath = "htdocs/webapps/ROOT/";
        String syncPath = rootPath+"profiles/"+trimmedSiteName;
        File dir = new File(syncPath);
        if ( dir.exists() == false){ dir.mkdirs(); }
        
        // Read the list of files to sync
        File file = new File("config/sync.dat");
        ArrayList list = new ArrayList(20);
        FormatUtil.readLines(list, file);
        
        // Load replacer file that should be applied along with moving the content
        Properties  replacements = null;
        File replacerFile;
        replacerFile = new File(syncPath, "ccReplacer.txt");
        // Without ccReplacer.txt, replacements stays null and the replacement step below is
        // skipped.
        if ( replacerFile.exists()){ replacements = FormatUtil.loadProperties(replacerFile); }
        
        for ( int i=0; i < list.size(); i++){
            Tokenizer sp = new Tokenizer( (String) list.get(i), "|");
            // Lines that do not split into exactly three tokens are skipped without logging.
            if ( sp.countTokens() == 3){
                // Valid, copy from the root path to the profile path specified in the config
                File targetFile = new File(syncPath+sp.getToken(1));
                File sourceFile = new File(rootPath+sp.getToken(0));
                // parseBoolean is true only for "true" in any case, so "yes" or "1" means no
                // overwrite.
                boolean overwrite = Boolean.parseBoolean(sp.getToken(2));
                if ( targetFile.exists() && overwrite == true){
                    FormatUtil.copyFile(sourceFile, targetFile);
                }else if ( targetFile.exists() == false){
                    FormatUtil.copyFile(sourceFile, targetFile);
                }
                // This runs for each valid line's target, even when the file was not copied this
                // time. An IOException is logged and the loop continues.
                if ( replacements != null){
                    ClassAttributeReplacer replacer = new ClassAttributeReplacer();
                    try{ replacer.replaceProperties(targetFile, replacements); }
                    catch (IOException ie){ LoggingFW.log(LoggingFW.ERROR, this, "Unable to replace CSS styles for "+targetFile.getAbsolutePath()+". Error: "+ie.getMessage());}
                }
            }
        }
        
        
    }
}
