/*
 * Gives the path of the .syncrify folder in the user's home directory, ending in a separator, and
 * creates the folder if it is missing. The singleton holds no state, since getHomeDirectory is
 * static.
 */
package com.velronia.syncrify.client;

import java.io.File;

public final class SyncrifyHome {
   private static SyncrifyHome instance = null;

   private SyncrifyHome() {
   }

   public static SyncrifyHome getInstance() {
      if(instance == null) {
         instance = new SyncrifyHome();
      }

      return instance;
   }

   public static String getHomeDirectory() {
	  String path = new StringBuilder(String.valueOf(System.getProperty("user.home", ""))).append(File.separator).append(".syncrify").append(File.separator).toString();
      File dir;
      if(!(dir = new File(path)).exists()) {
         dir.mkdirs();
      }

      return path;
   }
}
