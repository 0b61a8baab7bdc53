/*
 * Loads config/service.properties into the properties field, then main dispatches on its first
 * argument to install or delete the service, or to print the install or delete parameters, through
 * methods inherited from ServiceInstaller. The overridden getters supply the service name, paths,
 * classpath and JVM options from those properties, each with a default. Every getter reads the
 * properties field, which only main assigns, so it must be loaded before any of them runs.
 */
package com.velronia.syncrify.server;

import com.velronia.commons.util.ServiceInstaller;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Service installer for the server. Settings, including additional JVM options, are read from
 * config/service.properties.
 *
 */
public class ServerServiceInstaller extends ServiceInstaller {

	private Properties properties;

    public static void main(String args[]){

       	// With no argument only the usage line is printed, and an unrecognised first argument
       	// later returns silently.
       	if (args.length == 0){
       		System.out.println("Usage: ServerServiceInstaller [-installService] [-uninstallService]");
       		return;
       	}

       	ServerServiceInstaller jsi = new ServerServiceInstaller();

       	// Load properties from file within config folder
       	jsi.properties = new Properties();
       	File propFile = new File("config", "service.properties");
       	// A missing or unreadable file leaves properties empty, so each getter falls back to its
       	// default value.
       	if (propFile.exists()) try{
       		FileReader fr = new FileReader(propFile);
       		jsi.properties.load(fr);
       		fr.close();
       	}catch(IOException e){
       		LoggingFW.log(40000, jsi, e.getMessage() );
       	}

        // Throwable is caught so that any failure while installing or deleting is logged instead
        // of ending main with a stack trace.
        try{
        	// If the -installService switch is present, then install the service!
        	if (args[0].equalsIgnoreCase("-installService")){
        		jsi.startService(true);
        	}else if (args[0].equalsIgnoreCase("-uninstallService")){
        		jsi.deleteService();
        	}else if (args[0].equalsIgnoreCase("-dri")){
        		// Debug command: prints the install parameters
        		StringBuffer sb = new StringBuffer();
        		jsi.appendInstallParams(sb, " ");
        		System.out.println( sb.toString() );

        	}else if (args[0].equalsIgnoreCase("-dru")){
        		StringBuffer sb = new StringBuffer();
        		jsi.appendDeleteParams(sb, " ");
        		System.out.println( sb.toString() );
        	}else{
        		return;
        	}
        }catch(Throwable e){
            LoggingFW.log(40000, "ServerServiceInstaller", e.getMessage(), e);
        }
    }

   // Additional JVM options, name starts with "additional.options."
   @Override
   protected final String getPidSuffix(String separator){

	   // Each key starting with the prefix adds one JVM option: the first is written with
	   // "--JvmOptions=" and each later one with "++JvmOptions=". For example, two such keys with
	   // values -Xmx512m and -Dx=1 and separator " " give " --JvmOptions=-Xmx512m
	   // ++JvmOptions=-Dx=1", in the order Properties returns its keys, not file order.
	   final Properties pr = this.properties;
	   final String indicator = "additional.options.";
	   StringBuffer sb = new StringBuffer();
	   Enumeration  e = pr.keys();
	   while (e.hasMoreElements()){
		   String name = e.nextElement().toString();
		   if (name.startsWith(indicator)){
			   if (sb.length() == 0){
				   sb.append(separator).append("--JvmOptions=").append( pr.getProperty(name) );
			   }else{
				   sb.append(separator).append("++JvmOptions=").append( pr.getProperty(name) );
			   }
		   }
	   }
	   return sb.toString();
   }

   /**
    * Returns the classpath for the service to run. This assembles the location of the library files from
    * the location as defined in service.properties
    */
   @Override
   protected final String getClasspath(){

	   final Properties p = this.properties;
	   // A relative lib.folder.path resolves against the working directory.
	   File folder = new File( p.getProperty("lib.folder.path", "lib") );
	   if (folder.exists() == false){
		   LoggingFW.log(40000, this, "Unable to locate " + folder.getAbsolutePath() + ". Cannot assign classpath.");
		   return "";
	   }
	   File[] children = folder.listFiles();
	   // listFiles returns null when the path is not a directory or cannot be read.
	   if (children == null){
		   LoggingFW.log(40000, this, "Lib folder did not return any children. Cannot assign classpath.");
		   return "";
	   }

	   StringBuffer sb = new StringBuffer();
	   // Only names ending in .jar, in any case, are joined with ";". For example, a.jar, b.JAR
	   // and readme.txt give "<abs>/a.jar;<abs>/b.JAR".
	   for (int i=0; i<children.length; i++){
		   String fileName = children[i].getName().toLowerCase();
		   if (fileName.endsWith(".jar")){
			   String absPath = children[i].getAbsolutePath();
			   if (sb.length() == 0){
			        sb.append(absPath); 	// 	Do not prepend a separator if this is the first library thats being added
			   }else{
			        sb.append(";").append(absPath);
			   }
		   }
	   }
	   return sb.toString();
   }

   @Override
   protected final String getLogDir(){
		File folder = new File( properties.getProperty("log.folder.path", "logs") );
		return folder.getAbsolutePath();
   }

   @Override
   protected final String getDisplayName(){
		return this.properties.getProperty("service.description", "Syncrify Server");
	}

   @Override
   protected final String getExecutablePath(){
		return this.properties.getProperty("service.exe.name", "Syncrify.exe");
   }

	@Override
	protected final String getServiceName(){
		return this.properties.getProperty("service.name", "Syncrify");
	}

	@Override
	protected final String getStartClass(){
		// ServerService has static start and stop methods, so the same class name serves as both
		// the start and the stop class.
		return ServerService.class.getName();
	}

   @Override
   protected final String getStopClass(){
		return ServerService.class.getName();
	}

}
