/*
 * Parses a Syncrify XML fragment taken from a plist and copies four schedule values into a
 * ProfileSchedule. The constructor reads the fragment once. applySchedule then reads the named
 * nodes, using 0 for any that are missing.
 */
package com.velronia.syncrify.client;

import app.crypt.ClientUtils;
import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;
import com.velronia.commons.util.xml.XmlConfig;

public final class PlistScheduleSettings extends XmlConfig {
   /**
    * True only when the input was non-empty and readConfig succeeded; an empty or null input
    * leaves it false without logging.
    */
   private boolean xmlLoaded = false;
   
   PlistScheduleSettings(final String xmlIn) {
      if (null == xmlIn || 0 == xmlIn.length())
         return;

      if(!readConfig(ClientUtils.toInputStream(xmlIn))){
         Logger2.log(Logger2.ERROR, this, "Unable to read Syncrify specific XML from plist file");
         return;
      }
      
      this.xmlLoaded = true;   
   }
   
   final boolean isXmlLoaded(){
      return this.xmlLoaded;
   }
   
    
   public final void applySchedule (final ProfileSchedule settings){
	   
      // Each field falls back to 0 when its node is absent, so an unloaded config resets the whole
      // schedule to zeros.
      settings.setScheduleType(getEmbeddedNodeValueInt("sync_schedType", 0));
      settings.setHour(getEmbeddedNodeValueInt("sync_hour", 0));
      settings.setMinute(getEmbeddedNodeValueInt("sync_minute", 0));
      settings.setDays(getEmbeddedNodeValueInt("sync_days", 0));
   }
}
