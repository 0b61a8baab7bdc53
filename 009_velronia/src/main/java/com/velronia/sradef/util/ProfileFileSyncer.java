package com.velronia.sradef.util;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies shared site files into a profile folder as listed in config/sync.dat.
 */
public final class ProfileFileSyncer  {

   public final void syncSiteFiles( ExSITE site ) throws IOException {
      String profileName = site.getDirname();
      if(!profileName.endsWith("/")) profileName += "/";
      String rootDir = "htdocs/webapps/ROOT/";

      // Where do we want to get the files from
      String sourcesDir = rootDir;
      // Where do we want to put the files
      String targetDir  = rootDir + "profiles/" + profileName;

      // Create the profile directory if it does not exist
      File test = new File(targetDir);
      if( !test.exists() ) {
         test.mkdirs();
      }

      // Next, let's inspect the sync.dat file to see what do we need to sync
      // Following is the format of a few lines:

      /*
         Header.jsp | ExampleSite/Header.jsp | true
         Footer.jsp | ExampleSite/Footer.jsp | true
         body.html  | ExampleSite/body.html  | false
         images/logo.jpg   | ExampleSite/   | false
      */

      ArrayList list = new ArrayList(20);
      GenericUtils.loadLinesFromFile(list, new File("config/sync.dat"));
      for( int i=0; i<list.size(); i++) {
         TokenList tl1 = new TokenList( (String)list.get(i), "|" );
         // Lines without exactly three fields separated by | are skipped.
         if( tl1.size() == 3 ) {
            // Source, destination, and override
            File srcFile = new File( sourcesDir + tl1.getToken(0));
            File dstFile = new File( targetDir  + tl1.getToken(1));
            // Any value other than true, ignoring case, means an existing target file is kept.
            boolean override = Boolean.parseBoolean( tl1.getToken(2) );

            // Do we overwrite the existing file or create it
            // new only when it doesn't exist
            if( dstFile.exists() && override ) {
               GenericUtils.copyFile(srcFile, dstFile);
            } else if( !dstFile.exists() ) {
               GenericUtils.copyFile(srcFile, dstFile);
            }
         }
      }
   }
}
