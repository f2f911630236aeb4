/*
 * Discovers an IBM WebSphere Liberty server from the kernel ServerInfo MBean and the channel
 * framework endpoint MBeans. The server name is read first, because the version read uses it as a
 * log label and port collection runs only when it is set. The type and version are stored when
 * LibertyVersion is readable. Ports from all endpoints go to the result, or forceDiscovery is
 * called when none are found.
 */
package com.eg.jtm.discovery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

import com.eg.btm.Log;

public class WebSphereLibertyDiscovery extends MBeanDiscovery {
	
	/**
	 * Set by readServerName; it labels later lookups, and while it is null collectEndpointPorts
	 * does nothing.
	 */
	private String serverName = null;
	
	@Override
	protected void discoverDetails() {

		try {
			
			ObjectName objectName = new ObjectName("WebSphere:feature=kernel,name=ServerInfo");
			// Must run first: the version read uses serverName as its label, and port collection
			// is skipped without it.
			readServerName(objectName);
			readServerVersion(objectName);
			collectEndpointPorts();

		}catch (Exception e) {
			Log.logger.error("Exception while discovering details for IBM WebSphere Liberty {} ",e);
		}
		
	}

	private final void readServerName(ObjectName objectName) {
		
		try {
			
			Object attributeLookupValue = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"Name","IBM WebSphere Liberty");
			
			if (attributeLookupValue!=null) {
				
				serverName = attributeLookupValue.toString();		
				
				Log.logger.warn("INFO:- [Server Type Discovery] Found IBM Liberty server name : {}",serverName);

			}
			
		} catch (Exception e) {
			Log.logger.error("Exception while collecting instance (or) server name for IBM WebSphere Liberty {} ",e);
		}
	
	}

	private final void readServerVersion(ObjectName objectName) {

		try {
			
			Object attributeLookupValue = DiscoveryHelper.getMBeanAttribute(mbeanServer,objectName,"LibertyVersion",serverName);
			
			if (attributeLookupValue!=null) {
				
				discoveryResult.setServerType("IBMWLP");
				discoveryResult.setServerVersion("IBM WebSphere Liberty/"+attributeLookupValue.toString());		
				
				Log.logger.warn("INFO:- [Server Type Discovery] Found IBM Liberty server version : {}",discoveryResult.getServerVersion());

			}
			
		} catch (Exception e) {
			Log.logger.error("Exception while fetching server name & version for IBM WebSphere Liberty {} ",e);
		}
		
	}

	/*
	 * Collects the HTTP & HTTPS port numbers from the channel framework endpoint MBeans.
	 * Endpoints whose name contains "ssl" are treated as secure ports.
	 */
	private final void collectEndpointPorts() {

		try {
			
			// Without a server name, neither ports nor forceDiscovery are recorded.
			if(serverName != null ){
				
				HashSet<String> sslPortList = new HashSet<String>();
				HashSet<String> simplePortList = new HashSet<String>();
				
				ObjectName selectedEndpoint = new ObjectName("WebSphere:feature=channelfw,type=endpoint,name=*");
				Set<ObjectInstance> objectList = mbeanServer.queryMBeans(selectedEndpoint,null);
				Object endpointName = null, endpointPort = null;

				for (ObjectInstance eachObject : objectList) {
					
					endpointName = DiscoveryHelper.getMBeanAttribute(mbeanServer, eachObject.getObjectName(), "Name", serverName);
					endpointPort = DiscoveryHelper.getMBeanAttribute(mbeanServer, eachObject.getObjectName(), "Port", serverName);
					
					Log.logger.warn("INFO:- [Server Type Discovery] {}  [{}] channel listening on : {} port ",serverName,endpointName,endpointPort);

					// Endpoints missing either attribute are skipped.
					if (endpointName != null && endpointPort != null) { 
						String port = endpointPort.toString();	
						// Case-sensitive match on the endpoint name.
						if(endpointName.toString().contains("ssl")){
							sslPortList.add(port);
						}else {
							simplePortList.add(port);
						}
					}
				}
				
				// A union of both sets, so a port listed as both ssl and plain appears once;
				// because it is a HashSet, secure ports are not kept first.
				sslPortList.addAll(simplePortList);
				
				if (sslPortList.size()>0){

					discoveryResult.setPorts(new ArrayList<String>(sslPortList));
					Log.logger.warn("INFO:- [Server Type Discovery] IBM Liberty [{}] listening on : {} ports ",serverName,sslPortList);
					
				}else {
					Log.logger.warn("INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type]");
					discoveryResult.forceDiscovery();
				}
			}
			
		} catch (Exception e) {
			Log.logger.error("Exception while fetching Http & Http(s) port numbers for IBM WebSphere Liberty {} ",e);
		}
	}

}
