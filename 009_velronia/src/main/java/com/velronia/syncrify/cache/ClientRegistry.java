package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.ClientRegBean;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a lightweight file maintenance class that maintains a list of registered
 * clients. The list is stored in a file in the configuration folder.
 */
public final class ClientRegistry {

   /** 
    * The single instance of this class 
    */
   private static ClientRegistry instance = null;
   
   /** 
    * The name of the registry file
    */
   private final static String  registryFileName = GenericUtils.shiftCharsForward("s`c.lb");

   /**
    * Set as soon as a load starts, so a failed or partial load is not retried.
    */
   private boolean loaded = false;
   

   private List clients = null;
   
   
   /**
    * Returns the single instance of the client registry, loading it when needed.
    */
   public static ClientRegistry getInstance() {

      // Creating and loading the instance is not synchronized, so two threads can race here before
      // load takes its lock.
      if (instance == null) 
         instance = new ClientRegistry();
      
      if (instance.loaded == false)
         instance.load();
      
      return instance;
   }
   
   
   /**
    * Private constructor
    */
   private ClientRegistry() {}
   
   /**
    * Registers a new client connection. If this client has already been registered,
    * it is not written again.
    * 
    * @param location The host name of the current client
    * @param clientVersion The client id
    * @param codeBase The MAC address of the client, or "-" if it is unknown
    */
   public final void register(String location, String clientVersion, String codeBase) {

      
      // If this client is already registered, do not write it again
      VersionRecord vr = findClient(location, clientVersion, codeBase);
      if (vr != null)
         // This client is already registered
         return;
      
      long now = System.currentTimeMillis();
      // For a new client, the first and last connection times start out the same. A client found
      // again never has its last connection time updated here.
      vr = new VersionRecord(this, now, now, location, clientVersion, codeBase);
      // A new client is added without checking the licensed count. That limit is applied only when
      // the file is loaded.
      clients.add(vr);
      
      save();
   }
   
   /**
    * Returns all the VersionRecords as a list of ClientRegBean objects.
    */
   public final List getClientRecords() {
      
      // This builds a fresh list of beans, so changing that list does not affect the registry.
      List out = new ArrayList(clients.size());
      for (int index = 0; index < clients.size(); index ++) {
         
         ClientRegBean crb = new ClientRegBean();
         crb.setFirstConnectionDate( ((VersionRecord) clients.get(index)).lastModified);
         crb.setHostName( ((VersionRecord) clients.get(index)).path);
         crb.setLastConnectionDate( ((VersionRecord) clients.get(index)).size);
         crb.setClientId( ((VersionRecord) clients.get(index)).label);
         crb.setMacAddress( ((VersionRecord) clients.get(index)).note);
         out.add(crb);
      }
      
      return out;
   }
   
   /**
    * Returns the number of clients that are registered currently with this server
    */
   public final int getClientCount() {
      return clients.size();
   }
    
   /**
    * Finds a client by its client id, or by its host name when no usable client id
    * is given. A MAC address of "-" matches any record.
    * @param location
    * @param clientVersion
    * @param codeBase
    * @return the matching record, or null if none is found
    */
   private VersionRecord findClient(String location, String clientVersion, String codeBase) {
      
      for (int index = 0; index < clients.size(); index ++) {

         VersionRecord vr = null;

         // A null, blank or "old" client id makes the search match on host name instead.
         if (clientVersion == null 
                 || clientVersion.equalsIgnoreCase("old")
                 || clientVersion.trim().length() == 0) {
            if (((VersionRecord) clients.get(index)).path.equalsIgnoreCase(location))
               vr = ((VersionRecord) clients.get(index));  
            
         } else {
            if (((VersionRecord) clients.get(index)).label.equalsIgnoreCase(clientVersion)) 
               vr = (VersionRecord) clients.get(index);            
         }

         if (vr == null)
            continue;
         
         // Throws NullPointerException if codeBase is null.
         if (codeBase.equals("-"))
            // Do not compare mac address
            return vr;
         
         // A stored "-" takes the first real address it is given and is saved straight away, so
         // this lookup can write to disk.
         if (vr.note.equals("-")) {
            // Update the empty mac address with the actual address
            vr.note = codeBase;
            save();
            return vr;
         }
            
         // This is a full check of all the three parameters
         if (vr.note.equals(codeBase)) 
            return vr;
      }

      
      // Client is not found
      return null;
   }
   
   
   /**
    * Returns <code>true</code> if this client has already been registered
    * 
    * @param location The host name of the current client
    * @param clientVersion The client id
    * @param codeBase The MAC address of the client
    */
   public final boolean isRegistered(String location, String clientVersion, String codeBase) {
                     
      VersionRecord vr = findClient(location, clientVersion, codeBase);
         
      if (vr != null)
         return true;
         
      // Nope, this is not in the list
      return false;      
   }

   /**
    * Loads all the clients into the memory as the <code>clients</code> object. Only
    * as many valid records as the license allows are kept.
    */
   private synchronized void load() {

      // clients is set to an empty list before any reading, so a missing file or a read error
      // leaves an empty registry rather than null.
      loaded = true;
      clients = new ArrayList(10);
      
      try {
         File versionFile = new File(StaticConfig.getInstance().getConfigFolder(), registryFileName);
         if (!versionFile.exists())
            return;
         
         new LicenseChecker();
         // The licensed count caps how many valid records are kept. Invalid records do not count
         // toward it.
         int licensedClients = LicenseChecker.getMaxClients();
         
         LineNumberReader lnr = new LineNumberReader(new FileReader(versionFile));
         String line = null;
         int count = 0;
         while ((line = lnr.readLine()) != null) {
            
            // Blank lines are skipped before they are parsed.
            if (line.trim().length() == 0)
               // Blank line
               continue;
            
            VersionRecord vr = new VersionRecord(this, line);
            if (vr.isValid()) {
               
               // Records are kept in file order. Because save rewrites the file from the list in
               // memory, records skipped here are removed from the file at the next save.
               if (count < licensedClients) {                  
                  clients.add(vr);
                  count ++;
                  
               } else {
                  // Records beyond the licensed count are skipped
                  LoggingFW.log(LoggingFW.WARN, this, GenericUtils.shiftCharsForward("qdsrhfdq ns dka`mT") + 
                          " " + vr.getPath() + " " +
                          GenericUtils.shiftCharsForward(".rdrmdbhk k`mnhshcc` dr`gbqto dr`dkO .rdrmdbhk en stn m`Q .smdhkb chk`u ` r`"));
                  continue;
               }
            }
         }
         
         // The reader is not closed if an exception happens before this point.
         Collections.sort(clients);
         lnr.close();
      } catch (IOException ioe) {
         LoggingFW.log(LoggingFW.DEBUG, "MLM", ioe.getMessage());
      }
   }

   
   
   /**
    * Removes a client from the list of clients
    * 
    * @param location
    * @return <code>true</code> if the client was found and removed
    */
   public final boolean unregister(String location) {
      
      for (int index = 0; index < clients.size(); index ++) {
         // The host name is compared without regard to case, and only the first match is removed.
         if (((VersionRecord) clients.get(index)).path.equalsIgnoreCase(location)) {
            // This client has been found
            clients.remove(index);
            save();
            return true;
         }
      }
      
      // The current client was not found in the database
      return false;
   }
   
   
   
   /**
    * Writes all entries in the memory to the disk.  Never throws an exception.
    */
   private synchronized void save() {
      
      // The list is sorted before it is written, which keeps the file order stable.
      Collections.sort(clients);
      try {
         File versionFile = new File(StaticConfig.getInstance().getConfigFolder(), registryFileName);
         // PrintWriter truncates the file before the records are written, so an error partway
         // leaves only part of the list in the file.
         PrintWriter pw = new PrintWriter(versionFile);
         for (int index = 0; index < clients.size(); index ++) {
            pw.println( ((VersionRecord) clients.get(index)).toString());
         }
         pw.close();
      } catch (IOException ioe) {
         // Errors are logged and not thrown, as the method comment says.
         LoggingFW.log(LoggingFW.ERROR, this, ioe.getMessage(), ioe);
      }
   }
}
