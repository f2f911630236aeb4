/*
 * Works out which application server this JVM runs in, then hands the matching MBeanDiscovery the
 * job of filling in its details. Configuration arrives through updateDiscoveryDetails, which sorts
 * each entry into one of three static maps: command-line fragments, system property names and
 * custom property names, each mapped to a server or custom name. When the daemon thread runs, it
 * first matches sun.java.command against the command map, then checks which mapped system
 * properties are set. It upper-cases the result to pick a discovery object from a fixed registry.
 * Afterwards the custom property map may overwrite the server type held in DiscoveryResult.
 */
package com.eg.jtm.discovery;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.eg.btm.Log;

/**
 * Every instance shares the static maps and registry, so run sees whatever updateDiscoveryDetails
 * has stored by the time it reads them.
 */
public final class DiscoveryHelper extends Thread {
	
	/**
	 * Maps a fragment expected in sun.java.command to a server name; an entry command.X with value
	 * a,b stores a→X and b→X.
	 */
	private static final ConcurrentHashMap<String, String> autoDiscoveryMap = new ConcurrentHashMap<String, String>();
	/**
	 * Maps a system property name to a custom server name, filled only from the
	 * custom.system.properties entry.
	 */
	private static final ConcurrentHashMap<String, String> customPropertyMap = new ConcurrentHashMap<String, String>();
	/**
	 * Maps a system property name to a server name, filled from keys containing system.
	 */
	private static final ConcurrentHashMap<String, String> systemPropertyMap = new ConcurrentHashMap<String, String>();
	
	/**
	 * Registry keyed by upper-case server name; it is written only in the static block and
	 * afterwards only read by applyServerType.
	 */
	private static final HashMap<String,MBeanDiscovery> serverTypes = new HashMap<String, MBeanDiscovery>();
	/**
	 * Set by findServerTypeFromProperties on a non-springboot match; when true,
	 * applyCustomServerName overwrites any server type already discovered.
	 */
	private static boolean forceCustomName = false;
	public static final String LOG_TAG = "Java Discovery Helper";
	/**
	 * Each discovery object is built once at class load; if a constructor throws
	 * DiscoveryLookupException, that entry and every entry after it stay out of the registry.
	 */
	static 
	{
		try{
			serverTypes.put("TOMCAT", new TomcatDiscovery());
			serverTypes.put("JBOSS", new JBossDiscovery());
			serverTypes.put("WEBLOGIC", new WebLogicDiscovery());
			serverTypes.put("WEBSPHERE", new WebSphereDiscovery());
			serverTypes.put("GLASSFISH", new GlassFishDiscovery());
			serverTypes.put("LIBERTY", new WebSphereLibertyDiscovery());
			serverTypes.put("JETTY", new JettyDiscovery());
		}catch (DiscoveryLookupException e) {
		}
	}
	public DiscoveryHelper (){
		// Daemon, so this discovery thread does not keep the JVM from exiting.
		setDaemon(true);
		setName("eG BTM Discovery");
	}
	
	@Override
	public void run(){
		
		try {
			
			 // Logs the three maps first, so the configuration this run works from appears in the
			 // log.
			 logDiscoveryMaps();
			 String sunJavaCommand = detectServerFromCommand();
			if (sunJavaCommand==null){
				Log.logger.warn("INFO:- [{}] Unable to discover server type using sun.java.command (or) System properties.!!!",LOG_TAG);
				return;
			}
			
			applyServerType(sunJavaCommand);
			
			
		} catch (Exception e) {
			Log.logger.error("{} Exception on the discovery helper due to {} ",LOG_TAG,e);
		}
		
	}

	
	private final void applyServerType(String sunJavaCommand) {
		
		try {
			
			//Find the server from sunJavaCommand
			MBeanDiscovery discoveredServerType = serverTypes.get(sunJavaCommand.toUpperCase());
			
			//Found no known server type, fall back to a plain Java application.
			if (discoveredServerType==null){
			
				Log.logger.warn("INFO:- [{}] Not Found server using sun.java.command (or) System properties , Assuming default server type as Java Application ",LOG_TAG);
				
				// Any unmatched name, including the Java_virtual_machine default, ends up with the
				// plain Java application discovery.
				discoveredServerType = new JavaApplicationDiscovery();
			}
			
			Log.logger.warn("INFO:- [{}] Found server as [{}] using sun.java.command (or) System properties = {} ",LOG_TAG,sunJavaCommand,discoveredServerType);

			//get additional information for the found appserver type
			discoveredServerType.connectMBeanServer();

			// Runs after the server discovery so that a custom name can replace the type it set,
			// or stand in when it set none.
			applyCustomServerName();
			
		} catch (Exception e) {
			
			Log.logger.error("exception in constructAppServDiscovery method {} ",e);

		}
		
	}

	/**
	 * Determine the server type from sun.java.command, falling back to the
	 * configured system properties.
	 */
	private final String detectServerFromCommand(){

		String sunJavaCmdLine = readSunJavaCommand();
		// Without sun.java.command the command map is skipped and only system properties are
		// checked.
		if (sunJavaCmdLine!=null){

			if (autoDiscoveryMap.size()>0){

				Enumeration<String> serverkeys = autoDiscoveryMap.keys();
				int matchCount =0;
				String servername = null;
				while(serverkeys.hasMoreElements()){
					String key = (String)(serverkeys.nextElement());
					// Plain substring test. When several keys match, the last one enumerated wins,
					// and ConcurrentHashMap gives no fixed key order.
					if (sunJavaCmdLine.contains(key)){
						matchCount ++;
						servername = key;
					}
				}	
				
				if (matchCount>=1){
					Log.logger.warn("INFO:- [{}] Server type match found using sun.java.command & no.of matches are {} ",LOG_TAG,matchCount);
					return autoDiscoveryMap.get(servername);
				}
				
			}
			
		}
		
		// Reached when the command gives no match; passing false means a match here sets
		// forceCustomName to false.
		return findServerTypeFromProperties(systemPropertyMap,false);
		
	}

	private final void applyCustomServerName() {
		
		try {

			// With true, a non-springboot match sets forceCustomName so the custom name replaces
			// the discovered type. Otherwise the flag keeps its previous value, and while it is
			// false the returned name, possibly the Java_virtual_machine default, is stored only
			// if DiscoveryResult has no type yet.
			String serverName = findServerTypeFromProperties(customPropertyMap,true);
			
			if (forceCustomName || DiscoveryResult.getInstance().getServerType()==null ){
				
				Log.logger.warn("INFO:- [{}] found this JVM as custom server named as : {} ",LOG_TAG,serverName);
				
				DiscoveryResult.getInstance().setServerType(serverName);

			} 
		} catch (Exception e) {
			
			Log.logger.warn("{} Exception while setting Custom Server Name : {} ",e);
		}
		
	}

	/**
	 * Checks each key for a set system property of that name. It returns the mapped name of the
	 * last match, or Java_virtual_machine when none matches or an error occurs. A key containing
	 * springboot returns at once with the upper-cased text after its last dot, so x.springboot.app
	 * gives APP, and leaves forceCustomName untouched. The parameter shadows the static field and
	 * is copied into it only on the non-springboot path.
	 */
	private final String findServerTypeFromProperties(ConcurrentHashMap<String, String> properties,boolean forceCustomName) {
		
		try {
			
			if (properties!=null && properties.size()>0){
				
				Enumeration<String> serverkeys = properties.keys();
				int matchCount =0;
				String servername = null;
				
				while(serverkeys.hasMoreElements()){
					
					String key = (String)(serverkeys.nextElement());
					
					if (hasSystemProperty(key)){
						
						matchCount ++;
						servername = normalizeServerName(key);						
						// normalizeServerName returns the key unchanged unless it contains
						// springboot, so inequality marks a springboot key.
						if (!servername.equals(key)){
							Log.logger.warn("INFO:- [{}] Server type match found using system properties & no.of matches are [{}]",LOG_TAG,matchCount);

							return servername;
						}
					}
				}	
				
				if (matchCount>=1){
					// Writes the static flag here, so it reflects whichever caller last matched.
					DiscoveryHelper.forceCustomName = forceCustomName;
					Log.logger.warn("INFO:- [{}] Server type match found using system properties & no.of matches are [{}]",LOG_TAG,matchCount);
					return properties.get(servername);
				}
				
			}
			
		} catch (Exception e) {
			Log.logger.error("{} Exception while finding server type using system properties {} ",LOG_TAG,e);
		}
		
		return "Java_virtual_machine";
	}

	

	private final String normalizeServerName(String servername) {
		
		// Case-sensitive test. A key with no dot is upper-cased whole, because lastIndexOf gives
		// -1 and substring then starts at 0.
		if (servername!=null && servername.indexOf("springboot")>-1){
			
			return servername.substring(servername.lastIndexOf(".")+1).toUpperCase();
		}
		
		return servername;
		
	}

	private static boolean hasSystemProperty(String key)	{	
		
		try {
	        // Only presence counts; a property set to an empty value still counts as set.
	        return (System.getProperty(key)!=null);
		} catch (DiscoveryLookupException e) {
			return false;
		}	
	}
	
	
	private final String readSunJavaCommand() {
		
		try {
			
			// Null when the JVM did not set this property, which sends detection straight to the
			// system properties.
			String command = System.getProperty("sun.java.command");
			Log.logger.warn("INFO:- [{}] sun.java.command is : {} ",LOG_TAG,command);
			return command;

		} catch (DiscoveryLookupException e) {
			return null;
		}

	}


	
	/**
	 * Returns null instead of throwing when the MBean or attribute is absent or the read fails, so
	 * callers must null-check; ptype only labels the log message.
	 */
	public static Object getMBeanAttribute(MBeanServer mbeanServer,ObjectName objectName,String attribute,String ptype) {

		Object attributeLookupValue = null;
		
		try {
			
			attributeLookupValue = mbeanServer.getAttribute(objectName,attribute);

		}catch (Exception e) {
			
			Log.logger.warn("{} Unable to locate attribute Name [{}] in available server Mbean list : {} ",LOG_TAG,attribute,ptype);
			
		}   
		
		return attributeLookupValue; 

	}

	
	//key = server.type , value = comma separated system property 
	
	public static void updateDiscoveryDetails(String key,String value){
		
		try{
			
			// A null key or value is ignored without logging.
			if (key!=null && value!=null) {
			
				// Checked before the system. test because custom.system.properties also contains
				// system., so this order decides which map gets the entry.
				if (key.indexOf("custom.system.properties")>-1) {
					
					storeCustomProperties(value);
				
				}else if (key.indexOf("system.")>-1) {
					
					storeDetails(key,value,"system.",systemPropertyMap);

				}else{

					// Any other key, such as command.TOMCAT, is treated as a list of
					// sun.java.command fragments.
					storeDetails(key,value,"command.",autoDiscoveryMap);

				}
			}
		
		}catch (Exception e) {
			Log.logger.error("{} Exception while updating discovery details {} ",LOG_TAG,e);
		}
	}
	
	private static void storeDetails(String key, String value, String keyPrefix, ConcurrentHashMap<String, String> maptoStore) {

		try {
			if (key!=null){
				// The server name is everything after the first dot, so system.JBOSS gives JBOSS;
				// with no dot the whole key is used. A later put for the same token overwrites the
				// earlier server name.
				String servername = key.substring(key.indexOf(".")+1);
				// split the value with comma separator, each entry maps to the server name
				StringTokenizer stk = new StringTokenizer(value,",");
				
				while(stk.hasMoreElements()){	
					String systemPropertyName = (String)stk.nextElement();
					maptoStore.put(systemPropertyName, servername);
				}
				
			}
			
		}catch (Exception e) {
			Log.logger.error("{} Exception while storing sun.java.command details {} ",LOG_TAG,e);
		}
	}

		

	private static void storeCustomProperties(String customPropertyValueWithComma) {

		try {
			
			// Commas separate pairs: a|b:App1,c:App2 yields a|b:App1 and c:App2.
			StringTokenizer stk = new StringTokenizer(customPropertyValueWithComma,",");
			
			while(stk.hasMoreElements()){	
				
				String keyValuePair = (String)stk.nextElement();

				storeCustomPropertyPair(keyValuePair);
			}
			
		}catch (Exception e) {
			Log.logger.error("{} Exception while storing custom properties details : {} ",LOG_TAG,e);
		}
	
	}
	//Store system property name:custom-name pairs, names may be joined as name1|name2|name3:value1
	
	private static void storeCustomPropertyPair(String customPropertyValue) {
		
		try {
			
			// Tokens alternate name and value, so a:X:b:Y gives two pairs. A name with no value
			// makes the second nextElement throw; that is caught below, and pairs already stored
			// are kept.
			StringTokenizer stk = new StringTokenizer(customPropertyValue,":");
			
			while(stk.hasMoreElements()){	
				
				String systemPropertyName = (String)stk.nextElement();
				String systemPropertyValue = (String)stk.nextElement();

				if (systemPropertyName.indexOf("|")>-1) {
					
					// Each pipe-separated name gets the same value: a|b:App1 stores a→App1 and
					// b→App1.
					StringTokenizer stkinner = new StringTokenizer(systemPropertyName,"|");
					while(stkinner.hasMoreElements()){	
						
						String systemPropertyNameinner = (String)stkinner.nextElement();
						customPropertyMap.put(systemPropertyNameinner, systemPropertyValue);
					}
									
				}else {
					
					customPropertyMap.put(systemPropertyName, systemPropertyValue);
				}
			}
			
		}catch (Exception e) {
			Log.logger.error("{} Exception while storing custom properties key value details : {} ",LOG_TAG,e);
		}
	}


	private final void logDiscoveryMaps() {
		
		try {
		
			Log.logger.warn("INFO:- [{}] Auto Discovery Map : {} ",LOG_TAG,autoDiscoveryMap);
			Log.logger.warn("INFO:- [{}] Custom Properties Map : {} ",LOG_TAG,customPropertyMap);
			Log.logger.warn("INFO:- [{}] System Properties Map : {} ",LOG_TAG,systemPropertyMap);
		} catch (DiscoveryLookupException e) {
		}		
	}

}
