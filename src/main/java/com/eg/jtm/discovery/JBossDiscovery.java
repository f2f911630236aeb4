/*
 * Discovers a JBoss or WildFly server through its MBeans. It reads the display name, waits for the
 * server to report running and works out the instance name. It then writes the listening ports,
 * product type and version into the inherited discovery result. getServerInstanceName also decides
 * whether the process is a domain controller, and that flag steers which MBeans
 * buildServerObjectName and getState query, so it must run before either. The port ObjectName is
 * built once and cached.
 */
package com.eg.jtm.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

import com.eg.btm.Log;

public class JBossDiscovery extends MBeanDiscovery {
	
	// cached ObjectName used for port lookup
	private ObjectName serverObjectName = null;
	
	// set when the process runs as a domain controller
	private boolean domainController = false;

	/**
	 * Display name read from the server MBean. It is only passed as the label for attribute-lookup
	 * log messages and stays null if that lookup fails.
	 */
	private String serverName = null;

	
	@Override
	protected void discoverDetails(){
		try {

			// Runs first so serverName can label the later lookups; if it fails the name stays
			// null and discovery continues.
			findServerDisplayName();

			// find if the server is in progress then wait for server becomes running state
			waitForServerRunning();
			
			// resolve the server instance name
			String instance = getServerInstanceName();
			
			// find the client access port for JBoss server 
			discoverPorts(instance);
			
			// get server version from jboss installation.
			discoverVersion(instance);
			
		} catch (Exception e) {
			Log.logger.error("exception in jboss discovery getOtherDetailsUsingMBeanServer method {} ",e);
		}

	}
	
	private final void waitForServerRunning() {
		try {

			if(super.mbeanServer != null ){
				
				// Polls at most 12 times, 10 seconds apart, so about two minutes at worst. Setting
				// manual discovery on the running state ends the loop, and if it is already set no
				// wait happens at all.
				for (int i = 0; !super.discoveryResult.getManualDiscovery() && i < 12; i++) {
					// Resolving the instance on each round is what sets the domainController flag
					// that getState depends on.
					String state = getState(getServerInstanceName());
					if((state != null) && state.equalsIgnoreCase("running")){
						Log.logger.warn("INFO:- [Server Type Discovery] Jboss server is in running state...");
						super.discoveryResult.setManualDiscovery(true);
					}else {
						DiscoveryUtils.sleep(10000L);
					}
				}
			 
			}
			
		}catch (Exception e) {
			Log.logger.error("exception in jboss discovery checkServerStarted method {} ",e);
		}
		
	}

	private final ObjectName buildServerObjectName(String instance) {
		
		try {
			
			// Built only on the first call, so the instance and domainController flag seen then
			// are used for every later call.
			if(serverObjectName == null){

				//domain controller uses the http management interface, otherwise the socket bindings
				if(domainController){
					serverObjectName = new ObjectName("jboss.as:host="+instance+",core-service=management,management-interface=http-interface");
				}else {
					// Pattern name covering every socket binding: instance standard gives
					// socket-binding-group=standard-sockets, and queryMBeans expands the wildcard.
					serverObjectName = new ObjectName("jboss.as:socket-binding-group="+instance+"-sockets,socket-binding=*");
				}
			}
				
			return serverObjectName;

		} catch (Exception e) {
			
			Log.logger.error("exception in jboss discovery getServerRuntimeObject method {} ",e);
			return null;
		}
	}
	
	private final void findServerDisplayName(){
		
		try {
			
			ObjectName objectName = new ObjectName("jboss.as:management-root=server"); 
			
			Object attributeLookupValue = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"name","Jboss");  
			
			if (attributeLookupValue!=null) {
				
				serverName = attributeLookupValue.toString();
				
				Log.logger.warn("INFO:- [Server Type Discovery] internal server name : {} ",serverName);

			}

	
		} catch (Exception e) {
			Log.logger.warn("exception in jboss discovery findServerDisplayName : {} ", e);
		}

		
	}
	
	public String getServerInstanceName(){
		try{
		
			ObjectName objectName = new ObjectName("jboss.as:management-root=server"); 
			
			// Here launchType validating by string comparison
			String serverInstance = (String) (DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"launchType","Jboss"));
			Log.logger.warn("INFO:- [Server Type Discovery] server started in : [{}] mode ",serverInstance);

			// For any mode other than DOMAIN, we return "standard" without checking processType.
			// For DOMAIN mode processType should be "Server" or "Domain Controller", otherwise null is returned
			if(!"DOMAIN".equals(serverInstance)) return "standard";
			
			String processType = (String) (DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"processType","Jboss")); 
			
			if(processType == null) return null;
			
			// A domain controller is named by its host name and sets domainController, which
			// switches port and state lookups to the host MBeans; a null host name falls through
			// to the null return.
			if(processType.equals("Domain Controller")){
				
				Object attributeLookupValue = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"localHostName",serverName);
				if(attributeLookupValue != null){
					domainController = true;
					return attributeLookupValue.toString();
				}
			}else if(processType.equals("Server")){
				
				// A managed server is named by its profile, and the profile default is mapped to
				// standard.
				Object attributeLookupValue = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"profileName",serverName);
					if(attributeLookupValue == null) return null;
					else if(!attributeLookupValue.equals("default")) return attributeLookupValue.toString();
					else 
						return "standard";
			}
			
		}catch (Exception e) {
			Log.logger.error("exception in jboss discovery getServerInstanceName method {} ",e);
			
		}
		// Also reached for any process type other than the two handled above, and after any lookup
		// error.
		return null;
	}
	
	public void discoverPorts(String instance){

		try {
			
			
			if(super.mbeanServer != null ){
				
				// The list keeps first-seen order, and the contains checks below keep each port in
				// it once.
				List<String> portList = new ArrayList<String>();

				ObjectName objectName = buildServerObjectName(instance);
				
				String bindGroup = "null";
				
				String bindAddress = "null";

				if(objectName != null){
					
					if(domainController){
						
						// Prefers the secure port and falls back to the plain port only when
						// securePort cannot be read.
						Object attributeLookupValue = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"securePort",serverName);
						if (attributeLookupValue == null) 
							attributeLookupValue = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"port",serverName).toString();

						portList.add(attributeLookupValue.toString());
						
					}else {
						
						Set<ObjectInstance> objectList = mbeanServer.queryMBeans(objectName,null);

						for (ObjectInstance eachObject : objectList) {
							//iterating over mbeans and getting secure port and http port
							ObjectName currObjectName = eachObject.getObjectName();
							// Names containing https also contain http, so both checks fire for
							// them; the contains test stops the port from being added twice.
							if(currObjectName.toString().lastIndexOf("https") > -1){
								Object attributeLookupValue =  DiscoveryHelper.getMBeanAttribute(mbeanServer,currObjectName,"boundPort",serverName);
								if(attributeLookupValue != null && !portList.contains(attributeLookupValue.toString())){
									portList.add(attributeLookupValue.toString());
								}
							}
							if(currObjectName.toString().lastIndexOf("http") > -1){
								Object attributeLookupValue =  DiscoveryHelper.getMBeanAttribute(mbeanServer,currObjectName,"boundPort",serverName);
								if(attributeLookupValue != null && !portList.contains(attributeLookupValue.toString())){
									 portList.add(attributeLookupValue.toString());
								}
							}
						}
					}
					
					if(portList.size() > 0){
						Log.logger.warn("INFO:- [Server Type Discovery] {} listening on : {} ports ",serverName,portList);
						super.discoveryResult.setPorts(portList);
					}else {
						Log.logger.warn("INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type]");

						// With no ports found, the result is handed to forceDiscovery instead.
						super.discoveryResult.forceDiscovery();
					}
					

				}
			}
			
		} catch (Exception e) {
			Log.logger.error("exception in jboss discovery getPort method {} ",e);
		}
	}

	
	
	public void discoverVersion(String instance){

		try{
			
			ObjectName objectName = new ObjectName("jboss.as:management-root=server");

			Object productname = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"productName",serverName);
			Object productVersion = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"productVersion",serverName);
			
			// Both product attributes must be present. A name containing wildfly in any case is
			// typed WildFly, and the version is name/version, so productName X with productVersion
			// 1.0 gives X/1.0.
			if(productname != null   && productVersion != null){
				
				if(productname.toString().toLowerCase().indexOf("wildfly")>-1){

					super.discoveryResult.setServerType("WildFly");
					
				}else {
					
					super.discoveryResult.setServerType("JBoss_AS_server");

				}

				super.discoveryResult.setServerVersion(productname.toString()+"/"+productVersion.toString());

			}else {
				
				Object releaseVersionObject = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"releaseVersion",serverName);
				
				String releaseVersion = (releaseVersionObject!=null)?releaseVersionObject.toString():"-";
				
				if (!releaseVersion.equals("-")) {
										
					StringTokenizer stk = new StringTokenizer(releaseVersion,".");
										
					// Only the text before the first dot is parsed: 8.2.0.Final gives 8 and
					// WildFly, 7.1.1 gives 7 and JBoss. A non-numeric major part throws, is caught
					// below and leaves type and version unset.
					int version = Integer.parseInt(stk.nextToken());
					
					if(version > 7){

						super.discoveryResult.setServerType("WildFly");
						super.discoveryResult.setServerVersion("WildFly"+"/"+releaseVersion);

					}else {

						super.discoveryResult.setServerType("JBoss_AS_server");
						super.discoveryResult.setServerVersion("Jboss"+"/"+releaseVersion);

					}


				}
				
			}

		}catch (Exception e) {
			Log.logger.error("exception in Jboss discovery getServerVersion method {} ",e);
		}
		
		
	}

	public String getServerBaseUrl(String instance){
		return null;
	}

	
	public String getHomeDir(String instance){
		
		try{
			
			// Reads the path attribute of the server base directory MBean; returns null when it
			// cannot be read.
			ObjectName objectName = new ObjectName("jboss.as:path=jboss.server.base.dir");

			Object attributeLookupValue = (DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"path",serverName));
			
			if(attributeLookupValue == null) return null;

			return attributeLookupValue.toString();
		} catch (Exception e) {
			
			Log.logger.error("exception in Jboss discovery getHomeDir method {} ",e);
		}
		return null;
	}
	
	
	public String getServerConfigPath(String instance){
		return null;
	}
	
	public String getServerLogPath(){
		return null;
	}

	
	public List<String> getServerPorts(String instance) {
		return null;
	}	
	
	public String getState(String instance){
				
        try{
			
			Object attributeLookupValue = null;

			// Domain controllers report hostState on their host MBean; other processes report
			// serverState on the management root.
			if(domainController){
				
				attributeLookupValue = DiscoveryHelper.getMBeanAttribute(mbeanServer,new ObjectName("jboss.as:host="+instance),"hostState",serverName);
				
			}else {
				
				attributeLookupValue = DiscoveryHelper.getMBeanAttribute(mbeanServer,new ObjectName("jboss.as:management-root=server"),"serverState",serverName);
				
			}
			
			if(attributeLookupValue == null) return null;
			
			return attributeLookupValue.toString();
        
			
		}catch (Exception e) {
			
			Log.logger.error("exception in Jboss discovery getState method {} ",e);

		}

        return null;
	}
	
	
	
}
